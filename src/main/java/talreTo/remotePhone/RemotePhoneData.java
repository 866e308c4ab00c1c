/*
 * Serves a one-client-at-a-time request and reply protocol from a background thread, over a
 * Bluetooth RFCOMM server socket or a TCP server socket, chosen by the authorized DeviceInfo.
 * start creates and runs one SocketThread, and stop detaches and cancels it, which closes the
 * listening and active sockets so that a blocked accept or read fails and the loop exits. A
 * connection is dropped unless its peer equals the authorized device. Otherwise requests are read
 * one at a time: a command byte, an int request id, then the command's arguments. Each reply is
 * the request id, the echoed command byte, then the payload, and a wake lock is held while each
 * request runs.
 */
package talreTo.remotePhone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import talreTo.remotePhone.sync.AddressBook;
import talreTo.remotePhone.sync.Attachment;
import talreTo.remotePhone.sync.Contact;
import talreTo.remotePhone.sync.Message2;
import talreTo.remotePhone.sync.MessageFolder;

public class RemotePhoneData {

  /**
   * Non-null exactly while started, which is how start and stop reject a second start or a stop
   * without a start.
   */
  private SocketThread socketThread;

  /**
   * The constructor opens the server socket on the caller's thread, so a socket failure throws
   * here before any thread starts and leaves the field null, allowing a later retry.
   */
  public void start(Context context, DeviceInfo auth) throws Exception {
    if (socketThread != null)
      throw new Exception("RemotePhoneData is already running.");

    socketThread = new SocketThread(context, auth);
    socketThread.setName("RemotePhoneData");
    socketThread.start();
  }

  public void stop() throws Exception {
    if (socketThread == null)
      throw new Exception("RemotePhoneData is not running.");

    // The field is cleared before cancelling so that start can be called again at once; cancel
    // only closes sockets and does not wait for the thread to end.
    SocketThread copy = socketThread;
    socketThread = null;
    Log.d("RemotePhoneData", "RemotePhoneData.stop: thread.cancel");
    copy.cancel();
  }

  /**
   * cancel runs on the caller's thread while run loops on this one; lock guards the cancelled flag
   * and the closing and clearing of connection.
   */
  private class SocketThread extends Thread {
    private final ServerSocketWrapper serverSocket;
    private Object lock = new Object();
    private boolean cancelled;
    private SocketWrapper connection;
    private Context context;
    private DeviceInfo authDevice;


    /**
     * Bluetooth uses the default adapter with a fixed service UUID and fails with IOException when
     * the device has no adapter; any other DeviceInfo gets a TCP ServerSocket on port 12331.
     */
    public SocketThread(Context context, DeviceInfo auth) throws IOException {
      this.context = context;
      authDevice = auth;
      if (auth.isBluetooth()) {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        UUID MY_UUID = UUID.fromString("9E004837-B70E-4920-9C7D-20A2D36E8EB6");
        if (mAdapter == null) {
          throw new IOException("Bluetooth not available");
        }
        serverSocket = new ServerSocketWrapper(mAdapter.listenUsingRfcommWithServiceRecord("RemotePhoneData", MY_UUID));
      } else {
        serverSocket = new ServerSocketWrapper(new ServerSocket(12331), false);
      }
    }

    /**
     * Sets cancelled before closing, so the IOException that the close causes in accept or in a
     * read is recognised by run as a cancel and not as a connection error; close failures are only
     * printed.
     */
    public void cancel() {
      synchronized (lock) {
        cancelled = true;

        try {
          if (serverSocket != null) {
            Log.d("RemotePhoneData", "RemotePhoneData.SocketThread: serverSocket.close");
            serverSocket.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }

        if (connection != null) {
          try {
            Log.d("RemotePhoneData", "RemotePhoneData.SocketThread: socket.close");
            connection.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    @Override
    public void run() {
      // Each pass checks for cancel, blocks in accept, serves the whole session, then closes it,
      // so a second client waits until the current session ends.
      while (true) {
        synchronized (lock) {
          if (cancelled)
            break;
        }
        try {
          Log.d("RemotePhoneData", "RemotePhoneData.run: waiting for connection....");
          connection = serverSocket.accept(context);
        } catch (IOException e) {
          // An accept failure after cancel means the server socket was closed on purpose, so the
          // loop ends.
          synchronized (lock) {
            if (cancelled) {
              Log.d("RemotePhoneData", "RemotePhoneData.run: cancelSignal");
              break;
            }
          }
          // Any other accept failure backs off 500 ms before retrying, so a lasting error does not
          // spin the thread.
          try {
            Thread.sleep(500);
          } catch (InterruptedException e2) {
          }
        }

        // connection is reset to null after every session, so after a failed accept it is still
        // null and no session is handled.
        if (connection != null) {
          try {
            handleConnection(connection);
          } catch (IOException connectEx) {
            Log.v("RemotePhoneData", "ex: " + connectEx.getMessage());
            // An error caused by cancel ends the thread at once; cancel has already closed the
            // connection.
            synchronized (lock) {
              if (cancelled) {
                return;
              }
            }
            connectEx.printStackTrace();
          }
          // Closing and clearing under lock keeps cancel from acting on a connection that is being
          // replaced; errors from this close, including after command 0 already closed it, are
          // ignored.
          synchronized (lock) {
            try {
              connection.close();
            } catch (IOException e) {
            }
            connection = null;
          }
        }
      }
    }


    /**
     * A peer other than authDevice gets no reply at all; returning makes run close the socket. An
     * accepted peer is served until command 0, end of stream or an I/O error, and the error
     * propagates to run.
     */
    private void handleConnection(SocketWrapper socket) throws IOException {
      Log.v("RemotePhoneData", "connection accepted");
      DeviceInfo peer = socket.getPeer();
      if (!peer.equals(authDevice)) {
        return;
      }
      Log.v("RemotePhoneData", "connection ok");

      while (true) {
        InputStream is = connection.getInputStream();
        // read returns -1 at end of stream; turning that into an IOException makes run treat a
        // client disconnect like any other connection error.
        int command = is.read();
        if (command == -1)
          throw new IOException("End of stream");
        // The request id is echoed as the first int of every reply so that the client can match
        // replies to requests.
        int requestId = StreamUtils.readInt(is);
        Log.v("RemotePhoneData", "received: " + String.valueOf(command));

        // Released in finally for every command, including command 0 and commands that fail.
        LockManager.acquireWakeLock(context, "RemotePhoneDataReceiver");
        try {
          // A command code not listed here gets no reply; the loop goes straight on to read the
          // next command byte.
          switch (command) {

            // Command 1: reads a count and replies with the number of entries that
            // ContactReader.getCallLogs returned for it, then each entry.
            case 1: {
              Log.v("RemotePhoneData", "getLastCalls");
              int count = StreamUtils.readInt(is);
              List<Contact> entries = ContactReader.getCallLogs(context, count, -1);
              // Every reply wraps the socket stream in a new BufferedOutputStream, and the flush
              // at the end of each case is what sends the buffered bytes.
              OutputStream os = new BufferedOutputStream(socket.getOutputStream());
              StreamUtils.writeInt(os, requestId);
              os.write(1);
              StreamUtils.writeInt(os, entries.size());

              for (Contact e : entries) {
                e.writeTo(os);
              }
              os.flush();

              Log.v("RemotePhoneData", "getLastCalls found: " + entries.size());
              break;
            }

            // Command 2: lists bonded Bluetooth devices as name and address string pairs; with no
            // adapter the reply is a count of zero.
            case 2: {
              Log.v("RemotePhoneData", "getBTDevices");
              BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
              Set<BluetoothDevice> pairedDevices;
              if (mBluetoothAdapter != null)
                pairedDevices = mBluetoothAdapter.getBondedDevices();
              else
                pairedDevices = new HashSet<>();

              OutputStream os = new BufferedOutputStream(socket.getOutputStream());
              StreamUtils.writeInt(os, requestId);
              os.write(2);
              StreamUtils.writeInt(os, pairedDevices.size());
              for (BluetoothDevice device : pairedDevices) {
                StreamUtils.writeString(os, device.getName());
                StreamUtils.writeString(os, device.getAddress());
              }
              os.flush();

              Log.v("RemotePhoneData", "getBTDevices: " + pairedDevices.size());
              break;
            }

            // Command 3: looks up a contact by phone number; the reply has a presence byte, 1
            // followed by the serialized contact, or 0 when none is found.
            case 3: {
              Log.v("RemotePhoneData", "getContact for number");
              String number = StreamUtils.readString(is);
              Attachment contact = ContactReader.getContactByNumber(context, number);
              OutputStream os = new BufferedOutputStream(socket.getOutputStream());
              StreamUtils.writeInt(os, requestId);
              os.write(3);
              if (contact != null) {
                os.write(1);
                contact.writeTo(os);
              } else {
                os.write(0);
              }
              os.flush();
              Log.v("RemotePhoneData", "getContact for number: " + (contact != null));
              break;
            }

            // Command 4: the same presence-byte reply, looked up by a long contact id.
            case 4: {
              long id = StreamUtils.readLong(is);
              AddressBook contact = ContactReader.getContact(context, id);
              OutputStream os = new BufferedOutputStream(socket.getOutputStream());
              StreamUtils.writeInt(os, requestId);
              os.write(4);
              if (contact != null) {
                os.write(1);
                contact.writeTo(os);
              } else {
                os.write(0);
              }
              os.flush();
              break;
            }

            // Command 5: a nonzero flag byte asks ContactReader.getContacts to include numbers;
            // the reply is the count, then each contact.
            case 5: {
              Log.v("RemotePhoneData", "getContactIds");
              byte flag = StreamUtils.readByte(is);
              boolean numbers = (flag != 0);
              Collection<Attachment> contacts = ContactReader.getContacts(context, numbers);
              OutputStream os = new BufferedOutputStream(socket.getOutputStream());
              StreamUtils.writeInt(os, requestId);
              os.write(5);
              StreamUtils.writeInt(os, contacts.size());
              for (Attachment contact : contacts) {
                contact.writeTo(os);
              }
              os.flush();
              Log.v("RemotePhoneData", "getContactIds: " + contacts.size());
              break;
            }

            // Command 6: flag 0 means the latest count messages, and any other flag means count
            // message ids follow. The arguments are read even when SMS is disabled, so the stream
            // stays aligned for the next command, and the reply then holds zero messages.
            case 6: {
              List<Message2> messages;
              Log.v("RemotePhoneData", "getSMS");
              byte flag = StreamUtils.readByte(is);
              boolean useRange = (flag == 0);
              if (useRange) {
                int count = StreamUtils.readInt(is);
                if (Preferences.isSmsEnabled(context))
                  messages = SmsUtils.loadMessages(context, count, MessageFolder.NONE.getCode());
                else {
                  messages = new Vector<>(0);
                  Log.d("RemotePhoneData", "getLastSMS ignored: SMS not enabled");
                }
              } else {
                int count = StreamUtils.readInt(is);
                Vector<Long> ids = new Vector<>();
                for (int i = 0; i < count; i++)
                  ids.add(Long.valueOf(StreamUtils.readLong(is)));
                if (Preferences.isSmsEnabled(context))
                  messages = SmsUtils.loadMessagesByIds(context, ids);
                else {
                  messages = new Vector<>(0);
                  Log.d("RemotePhoneData", "getSMSEntries ignored: SMS not enabled");
                }
              }
              OutputStream os = new BufferedOutputStream(socket.getOutputStream());
              StreamUtils.writeInt(os, requestId);
              os.write(6);
              StreamUtils.writeInt(os, messages.size());
              // Each slot gets a 1 or 0 marker byte, so nulls in the loaded list keep their place;
              // for example, [message, null] is sent as count 2, byte 1 plus the message, then
              // byte 0.
              for (Message2 msg : messages) {
                if (msg != null) {
                  StreamUtils.writeByte(os, (byte) 1);
                  msg.writeTo(os);
                } else {
                  StreamUtils.writeByte(os, (byte) 0);
                }
              }
              os.flush();
              Log.v("RemotePhoneData", "getSMS: " + messages.size());
              break;
            }

            // Command 7: reads ids and marks them read if SMS is enabled; the empty reply
            // acknowledges the request even when the update was skipped.
            case 7: {
              Log.v("RemotePhoneData", "setSMSRead");
              int count = StreamUtils.readInt(is);
              Vector<Long> ids = new Vector<Long>();
              for (int i = 0; i < count; i++) {
                ids.add(Long.valueOf(StreamUtils.readLong(is)));
              }
              if (Preferences.isSmsEnabled(context)) {
                SmsUtils.markAsRead(context, ids);
              } else {
                Log.d("RemotePhoneData", "setSMSRead ignored: SMS not enabled");
              }
              OutputStream os = new BufferedOutputStream(socket.getOutputStream());
              StreamUtils.writeInt(os, requestId);
              os.write(7);
              os.flush();
              Log.v("RemotePhoneData", "setSMSRead: " + ids.size());
              break;
            }

            // Command 0 ends the session without a reply; the connection is closed here, and
            // returning normally still runs the finally that releases the wake lock.
            case 0:
              connection.close();
              Log.v("RemotePhoneData", "connection closed");
              return;
          }
        } finally {
          LockManager.releaseWakeLock("RemotePhoneDataReceiver");
        }
      }
    }
  }
}
