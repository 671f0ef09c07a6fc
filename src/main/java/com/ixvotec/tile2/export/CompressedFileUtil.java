/*
 * Packs a list of files and directories into one zip archive on disk. compressedFile opens the
 * output, hands each non-null path to createCompressedFile, and that method recurses through
 * directories, copying file bytes into entries named by their path below the chosen top item. Both
 * methods print or swallow I/O errors and report the result as a boolean instead of throwing. When
 * every item reports false, the archive that was just written is deleted.
 */
package com.ixvotec.tile2.export;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressedFileUtil {

    /// 用于对选定的文件进行压缩成zip格式
    public boolean  compressedFile(ArrayList<String> filepaths, String zipfilename){
        ZipOutputStream ozs = null;
        boolean isNotEmpty = false;
        FileOutputStream fileOutputStream = null;
        File file = null;
        try{
            file = new File(zipfilename);
            fileOutputStream = new FileOutputStream(file);
            ozs = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            for (String filePath: filepaths) {
                if (null == filePath) {
                    continue;
                }
                File curFile = new File(filePath);
                // The bitwise | evaluates both sides, so every path is still processed and the
                // flag stays true once any one path reports success.
                isNotEmpty = createCompressedFile(ozs, curFile, curFile.getName()) | isNotEmpty;
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }finally{
            // Closing the zip stream writes the archive's directory and closes the buffered and
            // file streams beneath it.
            if(ozs != null){
                try{
                    ozs.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
            if(fileOutputStream != null){
                try{
                    fileOutputStream.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }

        // Runs after the streams are closed; for example, two paths that do not exist both return
        // false, so the empty archive is deleted and false is returned.
        if(!isNotEmpty){
            file.delete();
        }
        return isNotEmpty;
    }

    /**
     * 创建zip文件
     * @param out
     * @param file 需要压缩的文件
     * @param zipName 压缩文件的名字
     * @return boolean value whether out is create
     */
    public boolean createCompressedFile(ZipOutputStream out, File file, String zipName){
        boolean result = false;
        boolean isNotEmpty = true;
        if(file.isDirectory()){
            try{
                File[] files = file.listFiles();
                if (files == null) {
                    return false;
                }
                // The trailing slash marks a directory entry in the zip, so a folder appears in
                // the archive even when it holds no files.
                out.putNextEntry(new ZipEntry(zipName + "/"));
                // An empty name means no prefix and the children sit at the archive root;
                // otherwise a folder named a gives a child x the entry name a/x.
                String thisRoot = zipName.length()==0? "": zipName + "/";
                for(int i = 0;i < files.length;i ++){
                    isNotEmpty = createCompressedFile(out, files[i], thisRoot+ files[i].getName())|isNotEmpty ;
                }
                result = isNotEmpty;
            }catch(IOException e){
                e.printStackTrace();
            }
        }else{
            if(file.exists()) {
                FileInputStream fis = null;
                try{
                    fis = new FileInputStream(file);
                    // The entry header is written only after the input stream has opened, so a
                    // file that cannot be opened adds no entry.
                    out.putNextEntry(new ZipEntry(zipName));
                    int len = 0;
                    byte[] buf = new byte[1024];
                    // Copies the file in 1 KB chunks; the loop ends when read returns -1 at end of
                    // file, or 0.
                    while((len = fis.read(buf)) > 0){
                        out.write(buf, 0 ,len);
                    }
                }catch (Exception e) {
                    // Any open, read or write error gives false; the finally block still closes
                    // the input stream.
                    return false;
                }finally {
                    if(fis != null){
                        try{
                            fis.close();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                }
                result = true;
            }
        }
        return result;
    }

}
