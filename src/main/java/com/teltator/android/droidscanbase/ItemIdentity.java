package com.teltator.android.droidscanbase;

import android.net.Uri;

public class ItemIdentity  {
	public long itemId;
	public Uri uri;
	public boolean selected = false;

	
	/**
	 * identity.uri must not be null.
	 */
	static boolean matches(ItemIdentity identity, GridItemView view) {
		return identity.itemId == view.mediaId && identity.uri.equals(view.imageUri);
	}
	
	/**
	 * Both the itemIds and the uris must match, as in hashCode; a null uri matches only a null
	 * uri.
	 */
	@Override
	public boolean equals(Object o) {
		boolean b;
		if (this == o)
			b = true;
		else if (!(o instanceof ItemIdentity))
			b = false;
		else {
			ItemIdentity other = (ItemIdentity) o;
			if (itemId == other.itemId && uri == null) {
				if (other.uri != null)
					b = false;
				else
					b = true;
			} else
				b = itemId == other.itemId && uri != null && uri.equals(other.uri);
		}
		return b;
	}
	@Override
	public int hashCode() {
	    int result = 17;
	    // Folds the 64-bit id into 32 bits the same way Long.hashCode does.
	    result = 31 * result + (int) (itemId ^ (itemId >>> 32));
	    result = 31 * result + (uri == null ? 0 : uri.hashCode());
	    return result;
	}
}
