/*
 * Orders File objects by last-modified time, oldest first; FileCache relies on this to delete its
 * oldest files first.
 */
package cn.solrelin.application.mouse.common;

import java.io.File;
import java.util.Comparator;

final class LastModifiedComparator implements Comparator
{
	public final int compare(Object lhs,Object rhs)
	{
		File lfile = (File)lhs;
	    File rfile = (File)rhs;
	    Long lf = Long.valueOf(lfile.lastModified());
	    Long rf = Long.valueOf(rfile.lastModified());
	    return lf.compareTo(rf);
	}
}
