/*
 * Holds fixed int identifiers grouped into nested classes by kind of resource: images, view ids,
 * text, layouts, one XML file and raw files. Within each nested class every value shares the same
 * upper 16 bits (0x7f05 for Drawable, 0x7f06 for Id, 0x7f0a for String, 0x7f08 for Layout, 0x7f0d
 * for Xml, 0x7f09 for Raw), and the low 16 bits tell the entries apart. Because the upper halves
 * differ between classes, equal low halves in two classes still give different ints. Every member
 * is a static final constant, so there is no shared mutable state and no call order to respect.
 */
package talreTo.callLog;

/**
 * Declares no fields or methods of its own, only nested classes, so every reference names a nested
 * class, as in Resources.String.app_name.
 */
public final class Resources
{

 /**
  * Image identifiers with low halves 0x0000 through 0x0010, one per constant and listed in
  * ascending order. Each field is static final with a constant initializer, so javac copies the
  * number into every class that reads it. After a value here changes, those classes keep the old
  * number until they are recompiled.
  */
 public static final class Drawable
{
public static final int icon=0x7f050000;
public static final int notification_action_background=0x7f050001;
public static final int notification_bg=0x7f050002;
public static final int notification_bg_low=0x7f050003;
public static final int notification_bg_low_normal=0x7f050004;
public static final int notification_bg_low_pressed=0x7f050005;
public static final int notification_bg_normal=0x7f050006;
public static final int notification_bg_normal_pressed=0x7f050007;
public static final int notification_icon_background=0x7f050008;
public static final int notification_template_icon_bg=0x7f050009;
public static final int notification_template_icon_low_bg=0x7f05000a;
public static final int notification_tile_bg=0x7f05000b;
/**
 * This value and notify_icon_disconnected are adjacent, 0x7f05000c and 0x7f05000d, but nothing in
 * this file ties them together. Choosing one by adding 1 to the other would rely on a numbering
 * the file does not promise.
 */
public static final int notify_icon_connected=0x7f05000c;
public static final int notify_icon_disconnected=0x7f05000d;
public static final int notify_panel_notification_icon_bg=0x7f05000e;
public static final int pref_gplay=0x7f05000f;
public static final int pref_setup=0x7f050010;
}public static final class Id
{
/**
 * View identifiers whose declaration order does not follow their values. This first entry is
 * 0x7f060035, while SetupView at the end is 0x7f060000. That causes no trouble, because Java code
 * reaches each constant by its field name, not by its position.
 */
public static final int textViewKeyStatus=0x7f060035;
public static final int buttonDeactivateKey=0x7f060012;
public static final int buttonSetKey=0x7f060014;
public static final int cancel_action=0x7f060015;
public static final int notification_main_column=0x7f060024;
public static final int info_text=0x7f06001d;
public static final int end_padder=0x7f060018;
public static final int action_container=0x7f060007;
public static final int forever=0x7f060019;
public static final int line3=0x7f060020;
public static final int blocking=0x7f06000d;
public static final int tableRow7=0x7f060031;
public static final int wifiPwdPwd=0x7f060038;
public static final int wifiPwdText=0x7f060039;
public static final int tableRow2=0x7f06002c;
public static final int tableRow1=0x7f06002b;
public static final int line1=0x7f06001f;
public static final int tableRow3=0x7f06002d;
public static final int time=0x7f060036;
public static final int tableRow4=0x7f06002e;
public static final int SetupWebUrlView=0x7f060001;
public static final int tableRow5=0x7f06002f;
public static final int tableRow6=0x7f060030;
public static final int buttonChangeKey=0x7f060011;
public static final int chronometer=0x7f060016;
/**
 * String also has a startRemoteTelephone, 0x7f0a0045. This one is 0x7f060028, so the class
 * qualifier decides which of the two ints a reference gets.
 */
public static final int startRemoteTelephone=0x7f060028;
public static final int info=0x7f06001c;
public static final int right_side=0x7f060027;
public static final int async=0x7f06000c;
public static final int buttonCancel=0x7f060010;
public static final int media_actions=0x7f060021;
public static final int StatusView=0x7f060002;
public static final int buttonActivateKey=0x7f06000e;
public static final int notification_main_column_container=0x7f060025;
public static final int text2=0x7f060033;
public static final int action_image=0x7f060009;
public static final int italic=0x7f06001e;
public static final int action_text=0x7f06000a;
public static final int text=0x7f060032;
public static final int textViewCurrentKey=0x7f060034;
public static final int action0=0x7f060006;
public static final int buttonSendLog=0x7f060013;
/**
 * The same simple name exists in String with 0x7f0a000d. Resources.Id.aboutHomeLink yields
 * 0x7f060005 instead, so code that statically imports both names has to qualify them.
 */
public static final int aboutHomeLink=0x7f060005;
public static final int buttonBuyKey=0x7f06000f;
public static final int right_icon=0x7f060026;
public static final int title=0x7f060037;
public static final int action_divider=0x7f060008;
public static final int stopRemoteTelephone=0x7f06002a;
public static final int notification_background=0x7f060023;
public static final int aboutFAQsLink=0x7f060004;
public static final int icon_group=0x7f06001b;
public static final int editTextLicKey=0x7f060017;
public static final int aboutAppNameWithVersionTextView=0x7f060003;
public static final int status_bar_latest_event_content=0x7f060029;
/**
 * Drawable.icon is 0x7f050000 while this Id.icon is 0x7f06001a. The two share a name but are
 * unrelated values, so mixing up the qualifier passes a number from the wrong group.
 */
public static final int icon=0x7f06001a;
public static final int normal=0x7f060022;
public static final int SetupView=0x7f060000;
public static final int actions=0x7f06000b;
}public static final class String
{
/**
 * Text identifiers, all under the upper half 0x7f0a and listed in no numeric order. As
 * compile-time int constants they can serve as case labels in a switch statement, which would not
 * hold if the fields lacked final or a constant initializer.
 */
public static final int RemoteThelephone=0x7f0a0009;
public static final int preferencesFullDownloadTitle=0x7f0a0021;
public static final int action_settings=0x7f0a000f;
public static final int preferencesAPIExSummary=0x7f0a001a;
public static final int aboutFAQsLink=0x7f0a000c;
public static final int title_activity_show_key_licence_state=0x7f0a0049;
public static final int title_activity_set_licence_key=0x7f0a0048;
public static final int preferencesLKNoNetwork=0x7f0a0029;
public static final int app_info=0x7f0a0012;
public static final int preferencesLKLicenceTransferFailed=0x7f0a0026;
public static final int hello_world=0x7f0a0017;
public static final int preferencesLKActivatedButNotAllowed=0x7f0a0022;
public static final int preferencesLicExpired=0x7f0a002a;
public static final int remotePhoneWiFiConnectedNodificationText=0x7f0a003f;
public static final int preferencesAPIExPermissionsNotAvailable=0x7f0a0019;
public static final int preferencesWifiResponseTime=0x7f0a0037;
public static final int remotePhoneNotRunningNodificationText=0x7f0a003c;
public static final int app_name=0x7f0a0013;
public static final int remotePhoneWifiDisconnectedNodificationText=0x7f0a0040;
public static final int clientInstallationHttpNotRunning=0x7f0a0014;
public static final int preferencesAPIExPermissionsAvailable=0x7f0a0018;
public static final int remotePhoneBluetoothConnectedNodificationText=0x7f0a0038;
public static final int startRemoteTelephone=0x7f0a0045;
public static final int preferencesLKLicExpired=0x7f0a0025;
public static final int clientInstallationServiceNotAvailable=0x7f0a0016;
public static final int preferencesWifiPwdMessage=0x7f0a0035;
public static final int preferencesLKError=0x7f0a0023;
public static final int preferencesLKMaximumDevicesForKey=0x7f0a0028;
public static final int remotePhoneWifiOrBluetoothDisconnectedNodificationTextEx=0x7f0a0043;
public static final int status_bar_notification_info_overflow=0x7f0a0046;
public static final int app_contentProviderAuthorities=0x7f0a0011;
public static final int LK_ChangeKey=0x7f0a0002;
public static final int clientInstallationSendZipTo=0x7f0a0015;
public static final int LK_CurrentKey=0x7f0a0003;
public static final int preferencesNotificationAccessGranted=0x7f0a002e;
public static final int preferencesBindNotificationListenerPermissionMessageAnswerAndEnd=0x7f0a001d;
public static final int LK_Status=0x7f0a0006;
public static final int remotePhoneNodificationLabel=0x7f0a003b;
public static final int remotePhoneRunningNodificationText=0x7f0a003d;
public static final int LK_EnterKey=0x7f0a0005;
public static final int preferencesLKLicenceTransferWarning=0x7f0a0027;
public static final int LK_DeactivateKey=0x7f0a0004;
public static final int preferencesWiFiAddressUnavailableInAP=0x7f0a0034;
public static final int remotePhoneBluetoothDisconnectedNodificationText=0x7f0a0039;
public static final int remotePhoneRunningNodificationTextEx=0x7f0a003e;
public static final int preferencesWifiPwdTigle=0x7f0a0036;
public static final int remotePhoneWifiOrBluetoothDisconnectedNodificationText=0x7f0a0042;
public static final int remotePhoneWifiDisconnectedNodificationTextEx=0x7f0a0041;
public static final int SMMSSENTIntent=0x7f0a000a;
public static final int preferencesNotificationAccessDenied=0x7f0a002d;
/**
 * This is the text counterpart of Id.aboutHomeLink. The two names match, but 0x7f0a000d and
 * 0x7f060005 are different ints.
 */
public static final int aboutHomeLink=0x7f0a000d;
public static final int RemoteTelephoneNodificationTitle=0x7f0a0008;
public static final int preferencesPermissionNeeded=0x7f0a0030;
public static final int preferencesWiFiAccessDataAvailable=0x7f0a0032;
public static final int remotePhoneConnectedNodificationText=0x7f0a003a;
public static final int preferencesFullDownload=0x7f0a0020;
public static final int preferencesPermissionNeededFromSettingsScreen=0x7f0a0031;
public static final int remotePhoneWifiSSIDNotAllowedToastText=0x7f0a0044;
public static final int RemoteTelephoneControllerLabel=0x7f0a0007;
public static final int LK_BuyKey=0x7f0a0001;
public static final int preferencesWiFiAccessDataNotAvailable=0x7f0a0033;
public static final int preferencesBindNotificationListenerPermissionMessageAnswer=0x7f0a001c;
public static final int stopRemoteTelephone=0x7f0a0047;
public static final int preferencesLKKeyNotValid=0x7f0a0024;
public static final int preferencesBindNotificationListenerPermissionMessage=0x7f0a001b;
public static final int LK_ActivateKey=0x7f0a0000;
public static final int preferencesLicExpiredTitle=0x7f0a002b;
public static final int preferencesBindNotificationListenerPermissionMessageEnd=0x7f0a001e;
public static final int aboutManufacture=0x7f0a000e;
public static final int preferencesLicNotValid=0x7f0a002c;
public static final int preferencesBindNotificationListenerPermissionTitle=0x7f0a001f;
public static final int SMSDELIVEREDIntent=0x7f0a000b;
public static final int preferencesNotificationAccessSummary=0x7f0a002f;
}public static final class Layout
{
/**
 * Layout identifiers with low halves 0x0000 through 0x0014, one constant each and listed out of
 * numeric order. The lowest is about, at 0x7f080000, further down.
 */
public static final int notification_template_big_media_narrow_custom=0x7f08000a;
public static final int notification_template_part_chronometer=0x7f080010;
public static final int notification_media_action=0x7f080005;
public static final int notification_action=0x7f080003;
public static final int notification_template_custom_big=0x7f08000b;
public static final int notification_template_big_media=0x7f080007;
public static final int notification_template_media_custom=0x7f08000f;
public static final int notification_template_media=0x7f08000e;
public static final int notification_template_lines_media=0x7f08000d;
public static final int notification_template_icon_group=0x7f08000c;
public static final int notification_template_big_media_custom=0x7f080008;
public static final int notification_action_tombstone=0x7f080004;
public static final int notification_template_part_time=0x7f080011;
public static final int notification_media_cancel_action=0x7f080006;
public static final int about=0x7f080000;
public static final int activity_show_key_licence_state=0x7f080001;
public static final int client_installation=0x7f080002;
public static final int notification_template_big_media_narrow=0x7f080009;
public static final int remote_telephone_controller=0x7f080012;
public static final int sendlog=0x7f080013;
public static final int wifipwd=0x7f080014;
}public static final class Xml
{
/**
 * The only XML resource identifier, with low half 0x0000 under the upper half 0x7f0d.
 */
public static final int preferences=0x7f0d0000;
}public static final class Raw
{
/**
 * Two raw-file identifiers, 0x7f090000 and 0x7f090001. They cannot collide with any other class's
 * values, because no other class in this file uses the upper half 0x7f09.
 */
public static final int callcenter_msi=0x7f090000;
public static final int remotephone=0x7f090001;
}}
