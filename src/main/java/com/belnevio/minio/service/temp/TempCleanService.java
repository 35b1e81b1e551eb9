package com.belnevio.minio.service.temp;

/**
 * Called periodically by MinioFileService's timer with tmpDir and the configured alive duration.
 */
public interface TempCleanService {
    /**
     * 清理临时文件缓存
     * @param path
     * @param aliveDuration 文件在磁盘的存留毫秒长度
     */
    void cleanTemp(String path, Long aliveDuration);
}
