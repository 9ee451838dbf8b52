/*
 * Exposes a note attachment as a Mime4j binary body. Each getInputStream call opens a new stream
 * from the attachment, optionally wrapped in a decoding stream keyed by a stored preference.
 */
package com.dalvavik.mynotes.data.transfer;

import android.content.Context;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.dom.BinaryBody;

public class AttachmentBinaryBody extends BinaryBody {
	private Attachment mAttachment;
	private Context mContext;
	private boolean mDecoded;


	public AttachmentBinaryBody(Attachment attach, Context context, Boolean decoded) {
		mAttachment = attach;
		mContext = context;
		mDecoded = decoded;
	}


	@Override
	public InputStream getInputStream() throws IOException {
		InputStream is = null;
		if (mDecoded) {
			// Any exception while building the decoding stream falls back to the raw attachment
			// stream, so the body still yields bytes.
			try {
				is = Utils.getDecodeStream(mAttachment.getInputStream(mContext),
						Preferences.getString(mContext, "key", ""));
			} catch (Exception e) {
				is = mAttachment.getInputStream(mContext);
			}
		} else {
			is = mAttachment.getInputStream(mContext);
		}

		// A null stream becomes an empty one, so callers always receive a readable stream.
		if (is == null)
			is = new ByteArrayInputStream(new byte[] {});
		return is;
	}


	@Override
	public AttachmentBinaryBody copy() {
		return new AttachmentBinaryBody(mAttachment, mContext, mDecoded);
	}
}
