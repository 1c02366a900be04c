/*
 * Builds one string of vCard text for every contact by querying the contacts table and, for each
 * row, reading the vCard stream addressed by its lookup key. The texts are joined in cursor order
 * with nothing between them and sent in a single success callback. A null cursor yields an empty
 * string.
 */
package com.evsalia.nest.plugins;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * 連絡先リストをvCard形式で返す<br>
 * 連絡先全件を取得する場合の引数<br>
 *   JS側からのプラグイン構成<br>
 *     plugins.contactsvcf(key);<br>
 *   <br>
 *     利用側で連絡先一件づつを扱う場合は、個別に連絡先を処理する必要があるので、<br>
 *     本プラグインの使用方法を変更してください。<br>
 */
public class contactsvcf  extends AbstractPlugin{

	@Override
	public void execute(String[] data) {
		StringBuilder buf = new StringBuilder();
		ContentResolver cr = getContext().getContentResolver();
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null,null, null, null);
		if (c != null) {        
            //cで結果が読み込まれる
			if (c.getCount() > 0) {
				c.moveToFirst();
				// Loops by count instead of by moveToNext's result, so each row is read exactly
				// once.
				for (int i = 0; i < c.getCount(); i++) {
					buf.append(this.get(getContext(), c));
					c.moveToNext();
				}
			}
			c.close();
		}
		callbackWithMessage(0, buf.toString());
	}

	/**
	 * Returns the vCard text for the cursor's current row, or an empty string if opening or
	 * reading fails; the stream and descriptor are closed either way.
	 */
	String get(Context context, Cursor cursor) {
		 
		String ret = "";
		String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
		FileInputStream stream = null;
		AssetFileDescriptor fd = null;
		try {
			fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
			stream = fd.createInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1; out.toString decodes with the
			// platform default charset.
			for (int n; (n = stream.read(bytes)) > 0; ) {
				out.write(bytes, 0, n);
			}
			return out.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (fd != null) {
					fd.close();
				}
			} catch (Exception e) {
				// ここでエラーが発生したら握り潰す。
			}
		}
		return ret;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
