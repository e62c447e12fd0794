package cn.solrelin.application.mouse;

import java.io.File;
import java.io.FilenameFilter;

final class SyncFileFilter implements FilenameFilter {
	final FolderViewController controller;

	SyncFileFilter(FolderViewController controller) {
		this.controller = controller;
	}

	/**
	 * Rejects only these seven exact, case-sensitive names. Every other entry, directories
	 * included, is accepted.
	 */
	public final boolean accept(File dir, String name) {
		return !"MYFORMATDATA@PC".equals(name)
				&& !"MYTXTLIST@PC".equals(name)
				&& !"MYPICLIST@PC".equals(name)
				&& !"MYPPTLIST@PC".equals(name)
				&& !"MYWEBLIST@PC".equals(name)
				&& !"MYMEDIALIST@PC".equals(name)
				&& !"MYFILE@PC.LOCK".equals(name);
	}
}
