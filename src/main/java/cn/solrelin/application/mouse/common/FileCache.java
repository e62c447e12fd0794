/*
 * Stores and loads byte arrays as files in the app's cache directory. Before each write it adds up
 * the sizes of the files already there. When the new data would push the total past 5,242,880
 * bytes, it deletes files oldest-modified first until the excess is covered. A read of a missing
 * file returns null rather than throwing.
 */
package cn.solrelin.application.mouse.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class FileCache {
    public static void writeFile(Context context, byte[] data, String filename) throws IOException {
        File folder = context.getCacheDir();
        final int MAX_CACHE_SIZE = 5242880;
        long folderSize = 0L;
        // Only the directory's direct entries are counted.
        for(File file : folder.listFiles())
            folderSize += file.length();

        // Example: 5,000,000 bytes cached plus 300,000 new gives 5,300,000, so files totalling at
        // least 57,152 bytes must go.
        long newRequirement = folderSize + data.length;
        if(newRequirement > MAX_CACHE_SIZE)
        {
            // delete the oldest files until enough space is freed
            long quantityToRemove = newRequirement - MAX_CACHE_SIZE;
            File files[] = folder.listFiles();
            // LastModifiedComparator puts the oldest files first, so they are deleted first.
            Arrays.sort(files, 0, files.length, new LastModifiedComparator());
            long deletingSize = 0L;
            for(int i = 0; i < files.length; i++)
            {
                File f = files[i];
                deletingSize += f.length();
                f.delete();
                // Deletion stops once the lengths removed so far cover the excess, which may
                // delete more than strictly needed.
                if(deletingSize >= quantityToRemove)
                    break;
            }

        }
        // A file of the same name is overwritten, and it may already have been deleted by the loop
        // above.
        File cacheFile = new File(folder, filename);
        FileOutputStream fos = new FileOutputStream(cacheFile);
        try
        {
            fos.write(data);
        }
        finally
        {
            fos.flush();
            fos.close();
        }
    }

    public static byte[] readFile(Context context, String filename) throws IOException {
        byte data[];
        File file = new File(context.getCacheDir(), filename);
        if(!file.exists())
        {
            data = null;
        }
        else
        {
            // The buffer is sized from the file length, narrowed to int.
            data = new byte[(int)file.length()];
            FileInputStream fis = new FileInputStream(file);
            try
            {
                fis.read(data);
            }
            finally
            {
                fis.close();
            }
        }
        return data;
    }

}
