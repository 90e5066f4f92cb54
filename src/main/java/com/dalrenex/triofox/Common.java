/*
 * Gathers shared constants and small static helpers used across the app: service and folder
 * identifiers, file-type tables, formatting of dates and byte counts, round letter avatars,
 * enabling or dimming views, and pass-throughs to AES. The helpers keep no state and do not depend
 * on each other. Constants declared without static are per-instance fields and can only be read
 * through a Common object.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.UUID;

public class Common {
	public final static String PUBLIC_LINK = "PUBLIC_LINK";
	public final static String CloudSyncFolderGuidStr = "43811DCD-8C5A-4EF9-B903-2EEA9CE88487";
	public final static String PeerShareFolderGuidString = "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8";
			public final static String REQUEST_FILE = "REQUEST_FILE";
			public final static String SHARE_FILE = "SHARE_FILE";
			public final static String SHARE_MANAGER = "SHARE_MANAGER";
			public final static String RECENT_STRING = "ACBCC443-8F37-42EE-B2F2-7B9F222E4602";
	public final static String TOGGLE_PUBLIC_LINK = "TOGGLE_PUBLIC_LINK";

	public final static String SEARCH_STRING = "4A1ADDAD-93CF-4F43-A7F3-D1036A522665";

	public final static UUID Atmos1ServiceGuid = UUID.fromString("F5C75FF3-EC1F-487B-AE96-E5AD148DDDE1");
	public final static UUID NameSpaceServiceGuid = UUID.fromString("AEEF8314-F40A-4115-8393-9A04DDB125A0");
	public final static UUID DalrenexStorageGuid = UUID.fromString("9b15b8cf-3299-40f2-92d2-9f4b60235ac1");
	public final static UUID AllUsersGroupGuid = UUID.fromString("4A752142-ACC7-4bfb-B25D-1F36E73E0024");
	public final static UUID HomeStorageServiceGuid = UUID.fromString("41ED6C26-D5F8-424F-A311-BB4FF88140E5");
	public final static UUID ShareFolderServiceGuid = UUID.fromString("12D56FBD-B7FC-48B9-8B11-6B989BDFB572");
	/**
	 * Holds drawable resource ids, not file types, so lookups must pass an R.drawable value.
	 */
	public final static HashSet<Integer> fileClassSet = new HashSet<Integer>(
			Arrays.asList(R.drawable.filehtm, R.drawable.txt,
					R.drawable.picture, R.drawable.filetxt,
					R.drawable.filepic, R.drawable.filexls,
					R.drawable.fileppt, R.drawable.filedoc,
					R.drawable.filepdf));
	public final String ShortCircuitUrl = "ShortCircuitUrlToNamespace";

	/**
	 * Computed once from the UUID, so its letters are lowercase as UUID.toString produces them.
	 */
	public static String HomeStorageServiceString = HomeStorageServiceGuid.toString();

	/**
	 * Keys include the leading dot and are lowercase, so a lookup with "PDF" or "pdf" misses; the
	 * initializer block of this anonymous subclass fills it once at class load.
	 */
	public static final HashMap<String, String> PRINTABLE_FILE_TYPES = new HashMap<String, String>() {
		{
			put(".jpg", "image/jpeg");
			put(".png", "image/png");
			put(".tif", "image/tiff");
			put(".bmp", "image/bmp");
			put(".jpeg", "image/jpeg");
			put(".gif", "image/gif");
			put(".pdf", "application/pdf");
		}
	};

	/**
	 * The path is turned into a file URI before the extension is taken, and the extension is
	 * lowercased so "A.PDF" maps like "a.pdf"; an unknown extension yields null from MimeTypeMap.
	 */
	public static String getMimeType(String url) {
	    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(url)).toString());
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        String type = mime.getMimeTypeFromExtension(extension.toLowerCase());
	        return type;
	    }
	    return null;
	}

	// convert utc date to local date
	public static String utcToLocal(String utcDateStr, Context context) throws ParseException {
		// The Z is matched as a literal character, not as a zone, and parsing always uses UTC;
		// text not fitting the pattern throws ParseException. The output uses the device's medium
		// date and time formats in its default time zone, joined by one space.
		SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dateUtc = utcFormat.parse(utcDateStr);

		String dateFormat = android.text.format.DateFormat.getMediumDateFormat(context).format(dateUtc);
		String timeFormat = android.text.format.DateFormat.getTimeFormat(context).format(dateUtc);

		return dateFormat + " " + timeFormat;
	}

	// convert bytes to K, M or G
	public static String formatBytes(long bytes) {
		// Starts at 1 GiB and divides by 1024 per unit until the value fits: 1536 fails GB and MB,
		// then 1536/1024 gives "1.5 KB". At most two decimals are shown.
		String[] ext = { "GB", "MB", "KB", "Bytes" };
		long n = (long) Math.pow(1024, 3);	// 1024*1024*1024
		for (String s : ext) {
			if (bytes >= n) {
				return String.format("%s %s", new DecimalFormat("##.##").format((double) bytes / n), s);
			} else {
				n /= 1024;
			}
		}
		// Reached only for zero or negative input, because at the Bytes step n is 1.
		return "0 Bytes";
	}
	// get drawable text
	public static TextDrawable getDrawable(String name, String me, Context context) {
		ColorGenerator generator = ColorGenerator.MATERIAL;
		// The viewer's own name shows as the localized word for me, and the color is derived from
		// that replaced name; name must not be null.
		if (name.equalsIgnoreCase(me))
			name = context.getString(R.string.me);
		int color = generator.getColor(name);
		// The label is the first two characters uppercased, or the whole name when it is shorter;
		// an empty name gives an empty label.
		TextDrawable drawable = TextDrawable.builder()
				.beginConfig()
				.withBorder(0)
				.endConfig()
				.round().build(name.substring(0, Math.min(2, name.length())).toUpperCase(), color);
		return drawable;
	}

	/**
	 * Instance fields, not static, so they need a Common object to be read.
	 */
	public final int ServiceType_Main = 9;
	public final int ServiceType_HomeDir = 8;
	public final int ServiceType_ShareDir = 7;
	public final int ServiceType_Others = 0;
	public final int Quota_Unlimited = 0;

	/**
	 * Only dims the view; unlike disableView, the view stays enabled.
	 */
	public static void grayView(View v) {
		v.setAlpha(0.5f);
	}

	public static void disableView(View v) {
		v.setAlpha(0.5f);
		v.setEnabled(false);
	}

	public static void enableView(View v) {
		v.setAlpha(1f);
		v.setEnabled(true);
	}

	/**
	 * Both wrappers forward unchanged to the AES class; any key or mode comes from there.
	 */
	public static String AesEncrypt(String plain) {
		return AES.encrypt(plain);
	}

	public static String AesDecrypt(String encrypted) {
		return AES.decrypt(encrypted);
	}

	public final String BYOC0 = "Google Cloud Storage";
	public final String BYOC1 = "Amazon S3";
	public final String BYOC2 = "Amazon S3 Compatible";
	public final String BYOC3 = "Rackspace Cloud Files US";
	public final String BYOC4 = "Rackspace Cloud Files UK";
	public final String BYOC5 = "Internap XipCloud";
	public final String BYOC6 = "Open Stack";
	public final String BYOC7 = "HP Cloud";
	public final String BYOC8 = "EMC Atmos";
	public final String BYOC9 = "Citrix ShareFile";

	public final String BYOC_GOOGLE = "GSD";
	public final String BYOC_AMAZONS3 = "S3";
	public final String BYOC_AMAZONS3_OTHERS = "S3CLONE";

	public final String BYOC_OPENSTACK_RACK_US = "OPENSTACK_RACK_US";
	public final String BYOC_OPENSTACK_RACK_UK = "OPENSTACK_RACK_UK";
	public final String BYOC_OPENSTACK_INTERNAP = "OPENSTACK_INAP";
	public final String BYOC_OPENSTACK_OTHERS = "OPENSTACK";
	public final String BYOC_OPENSTACK_HPC = "OPENSTACK_HPC";
	public final String BYOC_ATMOS = "ATMOS";
	public final String BYOC_SHAREFILE = "ShareFile";

	public final double S2U = 9.99;
	public final double S5U = 19.99;
	public final double S10U = 34.99;
	public final double S20U = 64.99;
	public final double S50U = 149.99;
	public final double S100U = 249.99;
	public final double S200U = 299.99;

	public final double S2U_BYWC = 12.99;
	public final double S5U_BYWC = 25.99;
	public final double S10U_BYWC = 45.99;
	public final double S20U_BYWC = 84.99;
	public final double S50U_BYWC = 195.99;
	public final double S100U_BYWC = 299.99;
	public final double S200U_BYWC = 329.99;

	public final double S50G = 14.99;
	public final double S200G = 59.99;
	public final double S500G = 149.99;

	// key string
	public final String StorageDescriptorTag = "service_storage";
	public final String AccountInfoTag = "acct_info";
}
