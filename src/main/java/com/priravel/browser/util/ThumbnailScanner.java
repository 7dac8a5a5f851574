package com.priravel.browser.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailScanner {
    /**
     * Every file under dir, subfolders included. A missing dir gives an empty list.
     */
    public static List<File> scan(File dir) {
        List<File> result = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                result.addAll(scan(file));
            } else {
                result.add(file);
            }
        }
        return result;
    }
}
