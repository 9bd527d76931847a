/*
 * File utilities: MD5 checksums, recursive deletion, free-space and directory-size queries,
 * whole-file reads and human-readable size text. checkMD5 builds on calculateMD5. The one-argument
 * getDirectorySize gets the block size from StatFs and hands it to the recursive overload.
 */
package miveren.hlibs.android.helper;

import android.os.StatFs;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Storages {
    /**
     * Returns null when MD5 is unavailable or the file cannot be opened. A read error becomes a
     * RuntimeException, and the stream is closed in finally.
     */
    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            // BigInteger drops leading zeros, so the hex text can be shorter than 32 digits.
            String output = bigInt.toString(16);

            // Left-pads with spaces and turns them into zeros, so a 30-digit result gains two
            // leading "0"s.
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false for an empty expected value, a null file or a failed digest. Otherwise it
     * compares hex text ignoring case.
     */
    public static boolean checkMD5(String localMD5, File updateFile) {
        if (TextUtils.isEmpty(localMD5) || updateFile == null) {
            return false;
        }
        String calculatedDigest = calculateMD5(updateFile);
        if (calculatedDigest == null) {
            return false;
        }
        return calculatedDigest.equalsIgnoreCase(localMD5);
    }

    /**
     * Deletes children depth-first because File.delete removes a directory only once it is empty.
     */
    private static void deleteDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
        }
        fileOrDirectory.delete();
    }

    public static void deleteRescure(String path) {
        deleteDirectory(new File(path));
    }

    /**
     * Free bytes for the calling app on the filesystem holding path: available blocks times block
     * size.
     */
    public static long getAvailableSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        return availableBlocks * blockSize;
    }

    public static long getDirectorySize(File directory) {
        StatFs statFs = new StatFs(directory.getAbsolutePath());
        long blockSize = statFs.getBlockSizeLong();
        return getDirectorySize(directory, blockSize);
    }
    /**
     * Reads the whole file in 1024-byte chunks. Returns a zero-length array on IOException.
     */
    public static byte[] readAllByte(String fileurl) {
        try (InputStream is = new FileInputStream(fileurl)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }
    /**
     * Values of 1024 bytes or more switch to KB, dividing with truncation, and to MB once the KB
     * value reaches 10240. For example, 5,000,000 gives 4882KB and 20,000,000 gives 19531 KB, then
     * 19MB.
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 10240) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts commas every three digits from the right: "4882" has offset 1 and becomes
        // "4,882".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }
    /**
     * Recurses into subfolders. Each file counts as whole blocks: its length divided by blockSize,
     * plus one block. With 4096-byte blocks, a 100-byte file counts 4096 and a 5000-byte file
     * counts 8192.
     */
    public static long getDirectorySize(File directory, long blockSize) {
        long length = 0;
        File[] files = directory.listFiles();
        if (files != null)
            for (File file : files) {
                if (file.isDirectory()) {
                    length += getDirectorySize(file, blockSize);
                } else {
                    length += (file.length() / blockSize + 1) * blockSize;
                }
            }
        return length;
    }

}
