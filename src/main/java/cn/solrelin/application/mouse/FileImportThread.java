/*
 * Unpacks an import archive found at AppConstants.formatDataDir into AppConstants.smartMouseDir by
 * reading records one after another while the stream reports bytes available. Each record is a
 * boolean (file or directory), an int name length, the name in UTF-16LE, and for a file an int
 * content length followed by the content; both ints are passed through CommandSender.reverseBytes
 * before use. Message 25 goes to the activity's handler before reading and message 26 after it,
 * even when reading fails; if the archive does not exist, neither message is sent.
 */
package cn.solrelin.application.mouse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.CommandSender;

// 导入数据的线程。
final class FileImportThread extends Thread {
    
    final ConnectActivity activity;
    
    FileImportThread(ConnectActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
//      解压导入文件
        DataInputStream in = null;
        FileInputStream fin = null;
        File importFile = new File(AppConstants.formatDataDir);
        if (importFile.exists()) {
            try {
                // 提示：读取中
                activity.handler.obtainMessage(25).sendToTarget();
                fin = new FileInputStream(importFile);
                in = new DataInputStream(fin);
                byte[] buffer = new byte[1024 + 6];
                // available() is checked only between records, so a record cut off partway fails
                // inside that record instead of ending the loop.
                while (in.available() > 0) {
//                  类型（true:文件  false：目录）
                    boolean isFile = in.readBoolean();
//                  文件名长度
                    int rawLength = in.readInt();
                    int length = CommandSender.reverseBytes(rawLength);
                    byte[] bytes = new byte[length];
//                  文件名
                    in.readFully(bytes);
                    String fileName = new String(bytes, "UTF-16LE");
                    // Backslash separators in stored names become forward slashes, so a name like
                    // dir\a.txt is created as dir/a.txt under the target directory.
                    fileName = fileName.replaceAll("\\\\", "/");
                    File nextFile = new File(AppConstants.smartMouseDir, fileName);
                    // An entry whose canonical path falls outside the target directory is still
                    // read but never written, which keeps the stream positioned at the start of
                    // the next record.
                    boolean inside = isInsideDir(
                            new File(AppConstants.smartMouseDir), nextFile);
                    if (isFile) {
                        if (inside && !nextFile.exists()) {
                            nextFile.createNewFile();
                        }
                        // 文件长度
                        rawLength = in.readInt();
                        int fLength = CommandSender.reverseBytes(rawLength);
                        // Opening a FileOutputStream replaces whatever content the file already
                        // had.
                        FileOutputStream fout = inside ? new FileOutputStream(nextFile) : null;
                        try {
                            // Content is copied in chunks of at most 1030 bytes; a 2500-byte file
                            // is read as 1030, 1030 and then 440.
                            while (fLength > 0) {
                                int len = 1024 + 6;
                                // 这里在读取文件内容
                                if (fLength > len) {
                                    len = 1024 + 6;
                                } else {
                                    len = fLength;
                                }
                                // a file cut short ends the import with an EOFException
                                in.readFully(buffer, 0, len);
                                fLength -= len;
                                if (fout != null) {
                                    fout.write(buffer, 0, len);
                                }
                            }
                        } finally {
                            if (fout != null) {
                                fout.close();
                            }
                        }
                    } else {
                        if (inside && !nextFile.exists()) {
                            nextFile.mkdir();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                activity.handler.obtainMessage(26).sendToTarget();
            }
        }
    }
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator added to the base keeps a sibling such as /base2 from counting as inside /base,
     * while the base itself counts as inside.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
    
}
