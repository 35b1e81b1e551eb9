/*
 * Holds the settings Spring binds from the minio.* keys: the object store's endpoint, bucket and
 * two keys, and the tmp-dir cleaning schedule. Spring fills each field through its setter.
 * tmpFirstCleanTime is parsed with the yyyy-MM-dd HH:mm:ss pattern, as TempCleanTest checks.
 * tmpClean starts as false, and every other field stays null until its key is set.
 */
package com.belnevio.minio.config;

import java.util.Date;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Component;

/**
 * @Description minIO 文件存储配置，绑定 minio.* 配置项
 */
@Component
@ConfigurationProperties(prefix = "minio")
public class MinioProperties {

    /**
     * The endpoint and the two keys below are passed together to MinioClientProvider.getClient, as
     * the service test's client() helper does.
     */
    private String endpoint;
    private String bucket;
    private String accessKey;
    private String secretKey;
    /**
     * 临时文件目录，以分隔符结尾
     */
    private String tmpDir;
    /**
     * 是否定时清理临时文件，未配置时不清理
     */
    private Boolean tmpClean = false;
    /**
     * 首次清理时间，未配置时立即清理
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date tmpFirstCleanTime;
    /**
     * 清理周期，毫秒
     */
    private Long tmpCleanPeriod;
    /**
     * 文件在磁盘的存留毫秒长度
     */
    private Long tmpAliveDuration;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getTmpDir() {
        return tmpDir;
    }

    public void setTmpDir(String tmpDir) {
        this.tmpDir = tmpDir;
    }

    public Boolean getTmpClean() {
        return tmpClean;
    }

    public void setTmpClean(Boolean tmpClean) {
        this.tmpClean = tmpClean;
    }

    public Date getTmpFirstCleanTime() {
        return tmpFirstCleanTime;
    }

    public void setTmpFirstCleanTime(Date tmpFirstCleanTime) {
        this.tmpFirstCleanTime = tmpFirstCleanTime;
    }

    public Long getTmpCleanPeriod() {
        return tmpCleanPeriod;
    }

    public void setTmpCleanPeriod(Long tmpCleanPeriod) {
        this.tmpCleanPeriod = tmpCleanPeriod;
    }

    /**
     * Stays null when unset; cleanTemp unboxes its duration argument, so a null value there throws
     * a NullPointerException.
     */
    public Long getTmpAliveDuration() {
        return tmpAliveDuration;
    }

    public void setTmpAliveDuration(Long tmpAliveDuration) {
        this.tmpAliveDuration = tmpAliveDuration;
    }
}
