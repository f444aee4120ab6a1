/*
 * Static helpers for one directory of data files: logging its contents, emptying it, counting its
 * files, reading a possibly compressed file back as text, and compressing a file in place. A
 * compressed file sits beside plain ones under the same base name plus .gz or .bz2. compressFile
 * and readFileToString use the same suffixes, so readFileToString can find whichever form is
 * present. Logging goes through CLog under the caller's tag.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.service.CLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

public class FileUtils {

    public static void dumpDirList( String TAG, File dir, String s ) {
        // dump list of files
        long now = System.currentTimeMillis();

        StringBuilder sb = new StringBuilder();
        for ( File file : dir.listFiles() ) {
            // Age is the number of milliseconds since the last modification, so a file written
            // 5,000 ms before now logs as age=5000.
            long age = now - file.lastModified();
            sb.append( "[" + file.getName() + ",age=" + age + " ]" );
        }

        CLog.i( TAG, s + ": " + sb.toString() );
    }

    public static void cleanDir( String TAG, File folder ) {
        File[] files = folder.listFiles();
        for ( File f: files ) {
            // File.delete removes a subdirectory only when it is empty, so nested contents are
            // left in place.
            f.delete();
        }
    }

    public static int getFileCount( String TAG, File folder ) {
        try {
            // listFiles returns null when the folder is missing or is not a directory; the
            // resulting exception is caught and the count is reported as 0.
            return folder.listFiles().length;
        } catch ( Exception ex ) {
            CLog.w( TAG, "getFileCount ex=" + ex.getMessage() );
        }

        return 0;
    }

    // if passing CompressionType.UNKNOWN, it will search for each extension in turn, and return the first one found
    public static String readFileToString( String TAG, File folder, String name, CompressionType compressionType ) throws IOException {
        String out = null;

        // Locks on the File object itself, so two callers exclude each other only when they pass
        // the same File instance.
        synchronized ( folder ) {
            File file = null;
            // UNKNOWN probes name, then name.gz, then name.bz2, and keeps the first that exists;
            // if none exists the method returns null without throwing.
            if ( compressionType == CompressionType.UNKNOWN ) {
                file = new File( folder, name );
                if ( file.exists() ) {
                    compressionType = CompressionType.NONE;
                } else {
                    file = new File( folder, name + ".gz" );
                    if ( file.exists() ) {
                        compressionType = CompressionType.GZIP;
                    } else {
                        file = new File( folder, name + ".bz2" );
                        if ( file.exists() ) {
                            compressionType = CompressionType.BZIP2;
                        } else {
                            // no common compression formats found -- error out
                            CLog.w( TAG, "File does not exist name=" + name );
                            return out;
                        }
                    }
                }
            } else if ( compressionType == CompressionType.GZIP ) {
                file = new File( folder, name + ".gz" );
            } else if ( compressionType == CompressionType.BZIP2 ) {
                file = new File( folder, name + ".bz2" );
            } else if ( compressionType == CompressionType.NONE ){
                file = new File( folder, name );
            }

            // With an explicit compression type the file is opened without an existence check, so
            // a missing file reaches the caller as a FileNotFoundException.
            FileInputStream fis = new FileInputStream(file);
            InputStream is = fis;
            if ( compressionType == CompressionType.GZIP ) {
                is = new GZIPInputStream(fis);
            }
            if ( compressionType == CompressionType.BZIP2 ) {
                is = new BZip2CompressorInputStream( is );
            }
            // Decodes with the platform default charset; readLine strips line terminators and the
            // loop joins lines with nothing between them, so a file holding the lines a and b
            // comes back as ab.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuffer sb = new StringBuffer();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            out = sb.toString();
        }

        return out;
    }


    // the source file is deleted once its compressed copy is written; a failure keeps it
    public static void compressFile( String TAG, File folder, File file, String name, CompressionType compressionType ) {
        byte[] buffer = new byte[65536];

        try {
            // A null name gives the output the source file's own name, so data.txt becomes
            // data.txt.gz in folder.
            if ( name == null ) {
                name = file.getName();
            }

            File fileout = null;
            if ( compressionType == CompressionType.GZIP ) {
               fileout = new File( folder, name + ".gz" );
            } else if ( compressionType == CompressionType.BZIP2 ) {
                fileout = new File( folder, name + ".bz2" );
            } else {
                // Only GZIP and BZIP2 can be written; the catch below logs this and the source is
                // kept.
                throw new Exception( "Unexpected CompressionType=" + compressionType );
            }

            // An output file left over from an earlier attempt is removed before writing.
            if ( fileout.exists() ) {
                CLog.w( TAG, "compress file found existing file name=" + name );
                fileout.delete();
            }

            BufferedInputStream bis = new BufferedInputStream( new FileInputStream( file) );
            BufferedOutputStream bos = null;
            if ( compressionType == CompressionType.GZIP ) {
                bos = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream( fileout )));
            } else {
                // The 3 sets the bzip2 block size to 300 KB, which trades compression ratio for
                // lower memory use.
                bos = new BufferedOutputStream(new BZip2CompressorOutputStream(new FileOutputStream( fileout ), 3 ));
            }

            int bytesRead;
            while ((bytesRead = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, bytesRead);
            }
            bis.close();
            bos.close();
            // Closing bos writes the end of the compressed stream, which is why deletion of the
            // source waits until after both streams are closed.
            file.delete();
        } catch (FileNotFoundException e) {
            CLog.w( TAG, "FileNotFoundException reading file " + file );
        } catch (IOException e) {
            CLog.w( TAG, "IOException compressing file " + file.getName()  + " ex=" + e.toString() );
        } catch ( Exception ex ) {
            CLog.w( TAG, "Exception compressing file " + file.getName()  + " ex=" + ex.toString() );
        }
    }
}
