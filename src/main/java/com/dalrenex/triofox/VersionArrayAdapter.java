/*
 * Binds a list of PeerFileRevisions to rows of R.layout.version, one row per revision, each
 * showing its id, timestamps, last operation, updater and size, plus download, delete and restore
 * buttons that hand the revision to mParent. Each bind converts the item's UTC "Z" timestamps into
 * device-zone and locale-formatted text, writing the results back into the item itself. A view
 * holder stored as the row tag lets recycled rows skip the child view lookups.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VersionArrayAdapter extends ArrayAdapter<PeerFileRevisions> {

	/**
	 * Receives the download, delete and restore requests from the row buttons; the listeners read
	 * it only when tapped, so it must be assigned before a button is pressed.
	 */
	public VersionFileRevisions mParent = null;

	public VersionArrayAdapter(Context context) {
		// Passing R.id.revid lets the base adapter inflate R.layout.version and put the item's
		// toString() into that TextView; getView then overwrites it with the item's id.
		super(context, R.layout.version, R.id.revid);
	}

	/**
	 * Caches a row's child views so a recycled row skips findViewById; it lives in the row's tag
	 * for as long as that view is reused.
	 */
	private static class FVViewHolder {
		public TextView mrevid;
		public TextView mrevtimestamp;
		public TextView mrevupdatetimeoperation;
		public TextView mrevupdater;
		public TextView mrevsize;
		public ImageButton mrevicdownload;
		public ImageButton mrevicdelete;
		public ImageButton mrevicrestore;
		public int mPosition;
	}

	public View getView(final int pos, View view, ViewGroup parent) {
		View v = super.getView(pos, view, parent);
		final PeerFileRevisions f = getItem(pos);
		TextView revid = null;
		TextView revtimestamp = null;
		TextView revupdatetimeoperation = null;
		TextView revupdater = null;
		TextView revsize = null;
		ImageButton revicdownload = null;
		ImageButton revicdelete = null;
		ImageButton revicrestore = null;

		FVViewHolder vh;
		// A null convertView means super.getView inflated a fresh row, so its children are looked
		// up once and stored in a new holder; otherwise the reused row already carries one.
		if (view == null) {
			revid = (TextView) v.findViewById(R.id.revid);
			revtimestamp = (TextView) v.findViewById(R.id.revtimestamp);
			revupdatetimeoperation = (TextView) v.findViewById(R.id.revupdatetimeoperation);
			revupdater = (TextView) v.findViewById(R.id.revupdater);
			revsize = (TextView) v.findViewById(R.id.revsize);
			revicdownload = (ImageButton) v.findViewById(R.id.revicdownload);
			revicdelete = (ImageButton) v.findViewById(R.id.revicdelete);
			revicrestore = (ImageButton) v.findViewById(R.id.revicrestore);

			vh = new FVViewHolder();
			vh.mrevid = revid;
			vh.mrevtimestamp = revtimestamp;
			vh.mrevupdatetimeoperation = revupdatetimeoperation;
			vh.mrevupdater = revupdater;
			vh.mrevsize = revsize;
			vh.mrevicdownload = revicdownload;
			vh.mrevicdelete = revicdelete;
			vh.mrevicrestore = revicrestore;

			v.setTag(vh);
		} else {
			vh = (FVViewHolder) view.getTag();
			revid = vh.mrevid;
			revtimestamp = vh.mrevtimestamp;
			revupdatetimeoperation = vh.mrevupdatetimeoperation;
			revupdater = vh.mrevupdater;
			revsize = vh.mrevsize;
			revicdownload = vh.mrevicdownload;
			revicdelete = vh.mrevicdelete;
			revicrestore = vh.mrevicrestore;
		}
		// Updated on every bind because a recycled holder previously belonged to another position.
		vh.mPosition = pos;

		// timestamp format
		String tsInfo = f.mLastModified;

		try {
			// Only values still carrying "Z" are converted, and the field is overwritten with the
			// converted text, so later binds of the same item take the else branch and leave it
			// alone.
			if (f.mLastModified.contains("Z")) {
				Log.i("DateTime", "Before:" + f.mLastModified);
				f.mLastModified = f.mLastModified.replace("Z", "");
				SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date inputDate = inputDateFormat.parse(f.mLastModified);
				SimpleDateFormat outputDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				outputDateFormat.setTimeZone(TimeZone.getDefault());
				f.mLastModified = outputDateFormat.format(inputDate);
				// Both the medium date and the time follow the device's locale and 12/24-hour
				// setting; this locale string, not mLastModified, is what the row shows.
				String date = DateFormat.getMediumDateFormat(MainActivity.mThisActivity.getApplicationContext()).format(inputDate);
				String time = DateFormat.getTimeFormat(MainActivity.mThisActivity.getApplicationContext()).format(inputDate);
				f.mLastModifiedWithLocale = date + " " + time;
				Log.i("DateTime", "After:" + f.mLastModified + ", " + f.mLastModifiedWithLocale);
			} else {
				Log.i("DateTime", "no z contained" + f.mLastModified);
			}
		} catch (Exception ex) {
			// A null or unparsable mLastModified lands here; by then a "Z" value has already lost
			// its "Z", so the item is not retried and mLastModifiedWithLocale keeps its previous
			// value.
			Log.e("GladProvider", "VersionArrayAdapter, getView: " + f.mLastModified + ", " + ex.getMessage());
		}

		try {
			// Same one-time conversion for the version's modify time, filling
			// mVersionModifyTimeWithLocale for the operation label.
			if (f.mVersionModifyTime.contains("Z")) {
				Log.i("DateTime", "Before:" + f.mVersionModifyTime);
				f.mVersionModifyTime = f.mVersionModifyTime.replace("Z", "");
				SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date inputDate = inputDateFormat.parse(f.mVersionModifyTime);
				SimpleDateFormat outputDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				outputDateFormat.setTimeZone(TimeZone.getDefault());
				f.mVersionModifyTime = outputDateFormat.format(inputDate);
				String date = DateFormat.getMediumDateFormat(MainActivity.mThisActivity.getApplicationContext()).format(inputDate);
				String time = DateFormat.getTimeFormat(MainActivity.mThisActivity.getApplicationContext()).format(inputDate);
				f.mVersionModifyTimeWithLocale = date + " " + time;
				Log.i("DateTime", "After:" + f.mVersionModifyTime + ", " + f.mVersionModifyTimeWithLocale);
			} else {
				Log.i("DateTime", "no z contained" + f.mVersionModifyTime);
			}
		} catch (Exception ex) {
			Log.e("GladProvider", "VersionArrayAdapter, getView: " + f.mVersionModifyTime + ", " + ex.getMessage());
		}

		// One catch covers every binding below, so a failure stops the remaining setters and
		// listeners for this row, but the row is still returned.
		try {
			revid.setText(f.id.toString());
			revtimestamp.setText("(" + f.mLastModifiedWithLocale + ")");

			// "m" and "a" both read as modified and "d" as deleted; any other value leaves the
			// view's existing text untouched.
			if (f.mLastOp.equals("m") || f.mLastOp.equals("a"))
				revupdatetimeoperation.setText(MainActivity.mThisActivity.getString(R.string.rev_modified_at) + f.mVersionModifyTimeWithLocale);
			else if (f.mLastOp.equals("d"))
				revupdatetimeoperation.setText(MainActivity.mThisActivity.getString(R.string.rev_deleted_at) + f.mVersionModifyTimeWithLocale);

			if (TextUtils.isEmpty(f.mUpdateDisplayName))
				revupdater.setText(MainActivity.mThisActivity.getString(R.string.unknown));
			else
				revupdater.setText(f.mUpdateDisplayName);

			revsize.setText(FormatBytes(f.mSize));

			revicdownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mParent.DownloadRevision(f);
				}
			});
			// Delete and restore appear only when the revision is writable and not the actual
			// version; the non-short-circuit & evaluates both flags either way.
			if (f.mCanWrite & !f.actual) {
				// recycled rows may have had the buttons hidden
				revicdelete.setVisibility(View.VISIBLE);
				revicrestore.setVisibility(View.VISIBLE);
				revicdelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mParent.DeleteRevision(f);
					}
				});
				revicrestore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mParent.RestoreRevision(f);
					}
				});
			} else {
				// INVISIBLE rather than GONE keeps the buttons' space, so the row layout stays the
				// same width either way.
				revicdelete.setVisibility(View.INVISIBLE);
				revicrestore.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
			Log.e("GladProvider", "VersionArrayAdapter, getView: " + ex.getMessage());
		}

		return v;
	}

	/**
	 * Tries divisors 1024^3, 1024^2, 1024 and 1 and uses the first one the value reaches; for 1536
	 * the first two fail, 1536 ≥ 1024 gives 1.5 and the result "1.5 KB".
	 */
	public static String FormatBytes(long pbytes) {
		String[] arypreFix = { "GB", "MB", "KB", "Bytes" };
		long intTerabytes = (long) Math.pow(1024, 3);
		for (int i = 0; i < 4; i++) {
			String preFix = arypreFix[i];
			if (pbytes >= intTerabytes) {
				// "##.##" prints at most two decimals and drops trailing zeros, while the integer
				// part is never cut, so 2048 GB stays "2048 GB".
				DecimalFormat mFormat = new DecimalFormat("##.##");
				return String.format("%s %s", mFormat.format((double) pbytes / intTerabytes), preFix);
			}
			intTerabytes = (intTerabytes / 1024);
		}
		// Reached only when the value is below 1, so zero and negative sizes both read as "0
		// Bytes".
		return "0 Bytes";
	}
}
