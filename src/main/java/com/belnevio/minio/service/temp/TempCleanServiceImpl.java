/*
 * Deletes every file under a folder, subfolders included, whose last-modified time is older than
 * the given age in milliseconds. A missing folder is skipped silently.
 */
package com.belnevio.minio.service.temp;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @Description 清理临时目录中存留过久的文件，子目录中的文件也一并清理
 */
@Service
public class TempCleanServiceImpl implements TempCleanService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TempCleanServiceImpl.class);

    @Override
    public void cleanTemp(String path, Long aliveDuration) {
        File dir = new File(path);
        // A tmp dir that no getFile has made yet holds nothing to clean.
        if (!dir.isDirectory()) {
            return;
        }
        // Cutoff in epoch milliseconds. For example, with now at 100000 and aliveDuration 5000 it
        // is 95000: a file modified at 90000 goes and one at 99000 stays.
        long oldest = System.currentTimeMillis() - aliveDuration;
        // A null extension filter with recursive true lists files at every depth; folders are
        // never deleted, only the files in them.
        for (File file : FileUtils.listFiles(dir, null, true)) {
            // The && short-circuits, so delete is tried only on aged files. A failed delete is
            // logged and the loop moves on.
            if (file.lastModified() < oldest && !file.delete()) {
                LOGGER.error("Could not delete temp file {}.", file);
            }
        }
    }
}
