/*
 * Pairs a file with the form field name it is sent under as one multipart part, and loads the
 * whole file into memory when its bytes are needed.
 */
package com.ixvotec.tile2.export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FormFile {
    /** 上传文件的数据 */
    private File file;
    /** 表单字段名称 */
    private String formName;

    /**
     * 获取文件的byte[]数据
     */
    public byte[] getData() {
        // Buffers the entire file in memory, reading 1 KB at a time; if the file is missing or
        // unreadable, the error is printed, the stream is closed and null is returned.
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inStream.read(buffer, 0, 1024)) != -1) {
                outSteam.write(buffer, 0, len);
            }
            byte[] data = outSteam.toByteArray();
            return data;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        // setFile must have been called first; only the last path segment is returned, without
        // directories.
        return file.getName();
    }

    public String getFormName() {
        return formName;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

}
