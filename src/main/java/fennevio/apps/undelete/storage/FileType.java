/*
 * Lists the kinds of recoverable file. Each has a category bit, a thumbnail drawable, an optional
 * extension override and a flag for whether it shows in the chooser. fromInt and
 * MetadataTag.fromOrdinal look up by declaration order, so inserting or reordering constants
 * changes what any stored number maps to. fromFileName matches the upper-cased name against "."
 * plus each constant name; every lookup falls back to RAW, or UNKNOWN for tags. FileCategories
 * turns the category bits into tab titles and names.
 */
package fennevio.apps.undelete.storage;

import fennevio.apps.undelete.R;

import java.io.File;
import java.util.Locale;

import tiny.lib.misc.AppContext;
import tiny.lib.misc.meta.annotations.Metadata;
import tiny.lib.misc.meta.annotations.TypeInfo;

@TypeInfo @Metadata public enum FileType {
	/**
	 * RAW is the fallback that every lookup in this enum returns when nothing matches.
	 */
	RAW					(0, R.drawable.file_type_raw,		false),

	// Images
	BMP 				(1, R.drawable.file_format_bmp,		true),
	JPG					(1, R.drawable.file_format_jpg, 	true),
	PNG					(1, R.drawable.file_format_png, 	true),
	/**
	 * Passing a null extension is the same as the three-argument form; getExtension then gives
	 * "mng".
	 */
	MNG					(1, R.drawable.file_format_png, null, 	true),
	JNG					(1, R.drawable.file_format_png, null, 	true),

	// Audio
	MP3					(2, R.drawable.file_format_mp3, 	true),
	OGG					(2, R.drawable.file_type_audio, 	true),
	OGM					(2, R.drawable.file_type_audio, 	true),
	WAV					(2, R.drawable.file_format_wav, 	true),
	FLAC				(2, R.drawable.file_type_audio, 	true),
	AMR					(2, R.drawable.file_type_audio, 	true),

	// Video
	MP4					(4, R.drawable.file_format_mpeg, null, true),
	/**
	 * Category 2 puts this in audio. getExtension returns "m4a", while fromFileName still matches
	 * the constant name, a ".MP4A" suffix.
	 */
	MP4A				(2, R.drawable.file_format_mpeg,"m4a",true),

	// Docs
    PDF					(8, R.drawable.file_format_pdf, 	true),
	ZIP					(16,R.drawable.file_format_zip, 	true),
	APK					(16,R.drawable.file_format_zip, 	true),
	EPUB				(32,	R.drawable.file_type_text, 	true),

	SXC					(8, R.drawable.file_type_text, 	true), // OpenOffice docs
	SXD					(8, R.drawable.file_type_text, 	true),
	SXI					(8, R.drawable.file_type_text, 	true),
	SXW					(8, R.drawable.file_type_text, 	true),

	ODT					(8, R.drawable.file_format_doc, true), // OpenDocument docs
	ODG					(8, R.drawable.file_type_text, 	true),
	ODS					(8, R.drawable.file_type_text, 	true),
	ODP					(8, R.drawable.file_type_text, 	true),

	DOCX				(8, R.drawable.file_format_doc, true), // OpenXML doc
	XLSX				(8, R.drawable.file_format_xls,	true), // OpenXML spreadsheet
	PPTX				(8, R.drawable.file_format_ppt, true), // OpenXML slideshow
	LOG					(8, R.drawable.file_type_text, 	false),
	TXT					(8, R.drawable.file_type_text, 	false),
	XML					(8, R.drawable.file_type_text, 	false),
	JAR					(16,R.drawable.file_format_zip,	true),

	// Video
	AVI					(4, R.drawable.file_format_avi, 	true),
	MKV					(4, R.drawable.file_type_video, 	true),
	SRT					(4, R.drawable.file_type_video, 	false),

	// Images
	GIF					(1, R.drawable.file_format_gif, 	true),

	// Folder
	FOLDER				(0,	R.drawable.file_folder, 	false),


	ICO					(1,	R.drawable.file_type_raw, 		false),
	KOALA				(1,	R.drawable.file_type_raw, 		false),
	LBM					(1,	R.drawable.file_type_raw, 		false),
	IFF					(1,	R.drawable.file_type_raw, 		false),
	PBM					(1,	R.drawable.file_type_raw, 		false),
	PCD					(1,	R.drawable.file_type_raw, 		false),
	PCX					(1,	R.drawable.file_type_raw, 		false),
	PGM					(1,	R.drawable.file_type_raw, 		false),
	PPM					(1,	R.drawable.file_type_raw, 		false),
	RAS					(1,	R.drawable.file_type_raw, 		false),
	TGA					(1,	R.drawable.file_type_raw, 		false),
	TIFF				(1,	R.drawable.file_type_raw, 		false),
	WBMP				(1,	R.drawable.file_type_raw,	 	false),
	XBM					(1,	R.drawable.file_type_raw,	 	false),
	XPM					(1,	R.drawable.file_type_raw,	 	false),
	DDS					(1,	R.drawable.file_type_raw,		false),
	HDR					(1,	R.drawable.file_type_raw,		false),
	FAXG3				(1,	R.drawable.file_type_raw, 		false),
	SGI					(1,	R.drawable.file_type_raw,		false),
	EXR					(1,	R.drawable.file_type_raw,		false),
	J2K					(1,	R.drawable.file_type_raw, 		false),
	JP2					(1,	R.drawable.file_type_raw,		false),
	PFM					(1,	R.drawable.file_type_raw,		false),
	CRW					(1,	R.drawable.file_type_raw, 		false),
	PSD					(1,	R.drawable.file_type_raw, 		false),
	CUT					(1,	R.drawable.file_type_raw,		false),
	PIC					(1,	R.drawable.file_type_raw,		false),

	// Special DBs (SQLite)
	SQLITE				(8, R.drawable.file_type_text, "db",false),
	CONTACTS_DB			(8, R.drawable.file_type_text, "db",false),
	MESSAGES_DB			(8, R.drawable.file_type_text, "db",false),
	VIBER_MESSAGES_DB	(8, R.drawable.file_type_text, "db",false),
	WHATSAPP_MESSAGES	(8, R.drawable.file_type_text, "db",false),	// WhatsApp database
	CALL_LOGS_DB		(8, R.drawable.file_type_text, "db",false),
	;

	public final int category;
	public final int thumbResId;

	/**
	 * Null means getExtension uses the lower-cased constant name.
	 */
	private final String extension;

	public final boolean visibleInChooser;
	/**
	 * 0 means no string resource. Both shorter constructors pass 0, so every constant here shows
	 * name() in the chooser.
	 */
	private final int chooserStringResId;


	FileType(final int category, final int thumbResId, final String extension, final boolean visibleInChooser,
			 final int chooser_string_res_id) {
		this.category 			= category;
		this.thumbResId 		= thumbResId;
		this.extension 			= extension;
		this.visibleInChooser 	= visibleInChooser;
		this.chooserStringResId = chooser_string_res_id;
	}

	FileType(final int category, final int thumbResId, final String extension, final boolean visibleInChooser) {
		this(category, thumbResId, extension, visibleInChooser, 0);
	}

	FileType(final int category, final int thumbResId, final boolean visibleInChooser) {
		this(category, thumbResId, null, visibleInChooser);
	}

	/**
	 * Scans for a matching ordinal, so a negative or out-of-range value gives RAW instead of
	 * throwing.
	 */
	public static FileType fromInt(final int val) {
		for (FileType ft : values()) if (ft.ordinal() == val) return ft;

		return RAW;
	}

	public static FileType fromFileName(final String fileName) {
		if (fileName != null) {
			// Locale.ROOT keeps the upper-casing independent of the device language.
			final String upperName = fileName.toUpperCase(Locale.ROOT);

			// The first match in declaration order wins. Example: "photo.jpg" becomes "PHOTO.JPG",
			// which ends with ".JPG", giving JPG. A name without a matching suffix gives RAW.
			for (FileType type : values()) 	if (upperName.endsWith("." + type.name())) return type == FOLDER ? RAW : type;
		}

		return RAW;
	}

	public static FileType fromFile(final File file) {
		// The directory check comes first, so a directory named "x.jpg" is FOLDER.
		return file == null ? RAW : file.isDirectory() ? FOLDER : fromFileName(file.getName());
	}

	public final String getExtension() {
		// Example: JPG gives "jpg" and SQLITE gives "db".
		return this.extension == null ? name().toLowerCase(Locale.ROOT) : this.extension;
	}

    public CharSequence getChooserName() {
        return this.chooserStringResId != 0 ? AppContext.getString(this.chooserStringResId) : name();
    }

	/**
	 * A null array means no filter and matches everything; an empty array matches nothing.
	 */
	public boolean matchesTypeOrdinals(final int[] inOrdinals) {
		if (inOrdinals != null) {
			for (int ordinal : inOrdinals) 	if (ordinal == ordinal()) return true;
			return false;
		}
		return true;
	}


	/**
	 * Kinds of metadata with flags for search and display. fromOrdinal depends on this declaration
	 * order.
	 */
	public static enum MetadataTag {
		UNKNOWN			(),

		// Document metadata
		DATE_CREATED	()	,
		CAMERA			()	,
		SOFTWARE		()	,
		ARTIST			()	,
		COPYRIGHT		()	,
		LENS			()	,
		LENS_MODEL 		()	,
		CAMERA_OWNER 	() ,

		// Audio metadata
		ALBUM		()		,
		TITLE		()		,
		VERSION		()		,
		LAYER		()		,
		BITRATE		()		,
		DURATION	(true, true) ,

		// Images metadata
		DATE		()	,
		TIME		()	,
		/**
		 * Width and height are neither searchable nor shown on their own; DIMENSIONS is both.
		 */
		WIDTH		(false, false)	,
		HEIGHT		(false, false)	,
		DIMENSIONS	(true, true)  ,

		// MP3 cover art
		INT_MP3_COVER_OFFSET	(false, false),
		INT_MP3_COVER_SIZE		(false, false),
		INT_MP3_COVER_SYNC		(false, false),

		INT_MP3_COVER_OBSOLETE	(false, false),

		AUTHOR			(true, true),

		;
		public final boolean searchable;
		public final boolean displayable;

		private MetadataTag() {
			// Default: not searchable, but displayable.
			this(false, true);
		}

		private MetadataTag(final boolean searchable, final boolean displayable) {
			this.searchable = searchable;
			this.displayable = displayable;
		}

		/**
		 * An ordinal with no matching tag gives UNKNOWN.
		 */
		public static MetadataTag fromOrdinal(final int ordinal) {
			for (MetadataTag tag : values()) if (tag.ordinal() == ordinal) return tag;
			return UNKNOWN;
		}
	}

	public final static class FileCategories {

		/**
		 * Categories are single bits, 1 to 32, and 0 means all.
		 */
		public static final int CATEGORY_ALL 		= 0; // Everything
		public static final int CATEGORY_IMAGES 	= 1;
		public static final int CATEGORY_AUDIO 		= 2;
		public static final int CATEGORY_VIDEO 		= 4;
		public static final int CATEGORY_DOCUMENTS 	= 8;
		public static final int CATEGORY_ARCHIVES 	= 16;
		public static final int CATEGORY_BOOKS 		= 32;

		/**
		 * Any code without a case, including a combination of bits such as 3, falls back to
		 * tab_all.
		 */
		public static final int tabTitleResId(final int category_id) {
			int res_id;
			switch (category_id) {
				case CATEGORY_AUDIO:
					res_id = R.string.tab_audio;
					break;
				case CATEGORY_VIDEO:
					res_id = R.string.tab_video;
					break;
				case CATEGORY_IMAGES:
					res_id = R.string.tab_images;
					break;
				case CATEGORY_DOCUMENTS:
					res_id = R.string.tab_documents;
					break;
				case CATEGORY_ARCHIVES:
					res_id = R.string.tab_archives;
					break;
				case CATEGORY_BOOKS:
					res_id = R.string.tab_books;
					break;

				case CATEGORY_ALL:
				default:
					res_id = R.string.tab_all;
					break;
			}
			return res_id;
		}

		public static String categoryName(int category) {
			String result;
			switch (category) {
				case CATEGORY_AUDIO:
					result = "AUDIO";
					break;
				case CATEGORY_IMAGES:
					result = "IMAGES";
					break;
				case CATEGORY_VIDEO:
					result = "VIDEO";
					break;
				case CATEGORY_DOCUMENTS:
				// Archives share the name "DOCUMENTS"; codes without a case give "NONE".
				case CATEGORY_ARCHIVES:
					result = "DOCUMENTS";
					break;
				case CATEGORY_BOOKS:
					result = "BOOKS";
					break;
				case CATEGORY_ALL:
				default:
					result = "NONE";
					break;
			}
			return result;
		}
	}
}
