/*
 * Holds int ids for string resources, grouped under StringIds. DriveSync.getErrorResId returns the
 * errGDrive* ids and errDeployUnknown as messages for its error codes.
 */
package tiny.lib.sync;

/**
 * Final and never instantiated; it is only a namespace for the nested constant class.
 */
public final class ResourceIds {
	/**
	 * Every member is a static final int initialized by a literal. That makes each one a
	 * compile-time constant, which Java copies into the class that uses it, so changing a value
	 * here means recompiling those users.
	 */
	public static final class StringIds {
		public static final int common_google_play_services_enable_button = 2131492939;
		public static final int common_google_play_services_enable_text = 2131492940;
		public static final int common_google_play_services_enable_title = 2131492941;
		public static final int common_google_play_services_install_button = 2131492942;
		public static final int common_google_play_services_install_text = 2131492943;
		public static final int common_google_play_services_install_title = 2131492944;
		public static final int common_google_play_services_notification_ticker = 2131492945;
		public static final int common_google_play_services_unknown_issue = 2131492946;
		public static final int common_google_play_services_unsupported_text = 2131492947;
		public static final int common_google_play_services_update_button = 2131492948;
		public static final int common_google_play_services_update_text = 2131492949;
		public static final int common_google_play_services_update_title = 2131492950;
		public static final int common_google_play_services_updating_text = 2131492951;
		public static final int common_google_play_services_wear_update_text = 2131492952;
		public static final int common_open_on_phone = 2131492953;
		public static final int common_signin_button_text = 2131492954;
		public static final int common_signin_button_text_long = 2131492955;
		/**
		 * Returned by getErrorResId for any error code outside -1 to -7.
		 */
		public static final int errDeployUnknown = 2131492968;
		/**
		 * getErrorResId uses none of the errDropbox* entries; only the errGDrive* group and
		 * errDeployUnknown are returned there.
		 */
		public static final int errDropboxBadRequest = 2131492969;
		public static final int errDropboxForbidden = 2131492970;
		public static final int errDropboxInsufficientStorage = 2131492971;
		public static final int errDropboxIoException = 2131492972;
		public static final int errDropboxNoAuth = 2131492973;
		public static final int errDropboxNotADirectory = 2131492974;
		public static final int errDropboxNotAcceptable = 2131492975;
		public static final int errDropboxNotFound = 2131492976;
		public static final int errDropboxNotModified = 2131492977;
		public static final int errDropboxParseException = 2131492978;
		public static final int errDropboxServerException = 2131492979;
		public static final int errDropboxUnauthorized = 2131492980;
		public static final int errDropboxUnknownException = 2131492981;
		/**
		 * Each of the seven errGDrive* ids belongs to exactly one of the codes -1 to -7 in
		 * getErrorResId.
		 */
		public static final int errGDriveFileDownloadFail = 2131492982;
		public static final int errGDriveFileMetaFail = 2131492983;
		public static final int errGDriveGetFilesListFail = 2131492984;
		public static final int errGDriveNoAccount = 2131492985;
		public static final int errGDriveNoAuth = 2131492986;
		public static final int errGDriveUpdateFail = 2131492987;
		public static final int errGDriveUploadFail = 2131492988;
		public static final int s1 = 2131493135;
		public static final int s2 = 2131493136;
		public static final int s3 = 2131493137;
		public static final int s4 = 2131493138;
		public static final int s5 = 2131493139;
		public static final int s6 = 2131493140;
		public static final int status_bar_notification_info_overflow = 2131493180;
		public static final int tiny_sync_dropbox_scheme_id = 2131493192;
	}
}
