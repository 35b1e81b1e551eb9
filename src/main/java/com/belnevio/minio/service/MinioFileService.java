/*
 * Wraps a MinIO server for creating and removing buckets and for uploading, downloading, deleting
 * and streaming objects, using the endpoint, credentials, default bucket and temp directory read
 * from the properties at startup. Each operation gets a client from the provider. Errors from the
 * MinIO client are logged and turned into false or null rather than thrown; writeTo is the
 * exception, since it throws IOException. Overloads without a bucket name forward to the
 * bucket-taking forms with the configured default bucket, and uploads create a missing bucket
 * first. When temp cleaning is enabled, a Timer started at init regularly asks the clean service
 * to purge old files from the temp directory that getFile writes into, and destroy cancels it at
 * shutdown.
 */
package com.belnevio.minio.service;

import com.belnevio.minio.config.MinioProperties;
import com.belnevio.minio.service.client.MinioClientProvider;
import com.belnevio.minio.service.temp.TempCleanService;

import io.minio.MinioClient;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidArgumentException;
import io.minio.errors.InvalidBucketNameException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.MinioException;
import io.minio.errors.NoResponseException;
import io.minio.errors.RegionConflictException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @Description minIO 文件存储服务
 */
@Service
public class MinioFileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinioFileService.class);

    @Autowired
    private MinioProperties properties;

    /**
     * 用于清理临时文件
     */
    @Autowired
    private TempCleanService tempCleanService;

    @Autowired
    private MinioClientProvider clientProvider;

    /**
     * bucket is the default for the overloads that take no bucket name, and tmpDir is both where
     * getFile writes downloads and what the cleaner purges.
     */
    private String endpoint;
    private String bucket;
    private String accessKey;
    private String secretKey;
    private String tmpDir;
    /**
     * Stays null when temp cleaning is disabled, which is why destroy checks it before cancelling.
     */
    private Timer timer;

    @PostConstruct
    private void init() {
        this.endpoint = properties.getEndpoint();
        this.bucket = properties.getBucket();
        this.accessKey = properties.getAccessKey();
        this.secretKey = properties.getSecretKey();
        this.tmpDir = properties.getTmpDir();
        // Settings are read once at startup. The period is unboxed, so a null period fails here with
        // a NullPointerException.
        if (properties.getTmpClean()) {
            Date firstTmpCleanTime = properties.getTmpFirstCleanTime();
            // With no configured first run time the cleaner starts now, and Timer runs a task
            // whose start time has already passed as soon as it is scheduled.
            if (firstTmpCleanTime == null) {
                firstTmpCleanTime = new Date();
            }
            Long tmpCleanPeriod = properties.getTmpCleanPeriod();
            Long tmpAliveDuration = properties.getTmpAliveDuration();
            initTmpCleaner(firstTmpCleanTime, tmpCleanPeriod, tmpAliveDuration);
        }
    }

    /**
     * 初始化临时文件清理器
     * @param time
     * @param period
     * @param duration
     */
    private void initTmpCleaner(Date time, Long period, Long duration) {
        // new Timer() starts a non-daemon background thread, so the cancel in destroy is what lets
        // that thread end at shutdown.
        timer = new Timer();
        // Fixed-delay scheduling times each run period milliseconds from when the previous run
        // actually started, so a late run shifts later ones instead of bunching them up.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each run passes the same temp directory and alive duration, the milliseconds a
                // file may stay on disk, to the clean service. An exception thrown here would end
                // the Timer thread and stop any further cleaning.
                tempCleanService.cleanTemp(tmpDir, duration);
            }
        }, time, period);
    }

    /**
     * 停止临时文件清理器
     */
    @PreDestroy
    private void destroy() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 创建连接
     *
     * @return
     */
    private MinioClient connect() {
        // Called again for every operation, and the provider decides whether the client is reused
        // or new.
        MinioClient minioClient = clientProvider.getClient(endpoint, accessKey, secretKey);
        LOGGER.debug("Got the client to minIO server {}.", endpoint);
        return minioClient;
    }


    /**
     * 新建 IO Bucket
     *
     * @param bucketName
     * @return boolean
     */
    public boolean createBucket(String bucketName) {
        try {
            MinioClient minioClient = this.connect();
            // An existing bucket counts as success, so true means the bucket is present
            // afterwards, whether it already existed or was just made. False means only that a
            // MinIO call failed.
            boolean isExist = minioClient.bucketExists(bucketName);
            if (isExist) {
                return true;
            } else {
                minioClient.makeBucket(bucketName);
                return true;
            }
        } catch (IOException
                | InvalidKeyException
                | NoSuchAlgorithmException
                | NoResponseException
                | InvalidResponseException
                | XmlPullParserException
                | RegionConflictException
                | InvalidBucketNameException
                | ErrorResponseException
                | InternalException
                | InsufficientDataException e) {
            LOGGER.error("error: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 删除 IO Bucket
     *
     * @param bucketName
     * @return boolean
     */
    public boolean deleteBucket(String bucketName) {
        try {
            MinioClient minioClient = this.connect();
            boolean isExist = minioClient.bucketExists(bucketName);
            // A missing bucket also counts as success, so true means the bucket is absent
            // afterwards.
            if (isExist) {
                minioClient.removeBucket(bucketName);
                return true;
            } else {
                return true;
            }
        } catch (IOException
                | InvalidKeyException
                | NoSuchAlgorithmException
                | NoResponseException
                | InvalidResponseException
                | XmlPullParserException
                | InvalidBucketNameException
                | ErrorResponseException
                | InternalException
                | InsufficientDataException e) {
            LOGGER.error("error: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Short forms using the configured default bucket, with the same result rules as the
     * bucket-taking forms below.
     */
    public String save(File file, String fileName) {
        return save(bucket, file, fileName);
    }

    public boolean delete(String fileName) {
        return delete(bucket, fileName);
    }

    public InputStream getStream(String fileName) {
        return getStream(bucket, fileName);
    }

    public File getFile(String fileName) {
        return getFile(bucket, fileName);
    }

    public void writeTo(String fileName, OutputStream os) throws IOException {
        writeTo(bucket, fileName, os);
    }


    /**
     * Passing a null name makes the three-argument save use the local file's own name as the
     * object name.
     */
    public String save(String bucket, File file) {
        return save(bucket, file, null);
    }

    /**
     * 上传文件
     *
     * @param bucket       桶名
     * @param file         上传文件
     * @param destFileName 创建对象时的文件名
     * @return 成功返回上传文件名，失败返回null
     */
    public String save(String bucket, File file, String destFileName) {
        if (bucket != null && bucket.length() > 0) {
            // Null and empty names both fall back to the file name. For example, uploading
            // /data/in/report.pdf with no name stores the object report.pdf.
            if (destFileName == null || destFileName.length() <= 0) {
                destFileName = file.getName();
            }
            try {
                MinioClient minioClient = this.connect();
                // Ensures the bucket exists before uploading, so a save can create a new bucket as
                // a side effect.
                checkBucket(minioClient, bucket);
                // 上传文件
                minioClient.putObject(bucket, destFileName, file.getAbsolutePath(), null, null, null, null);
                // Returns the object name actually used, which may differ from the argument when
                // it was defaulted; null signals failure.
                return destFileName;
            } catch (MinioException
                    | NoSuchAlgorithmException
                    | IOException
                    | XmlPullParserException
                    | InvalidKeyException e) {
                LOGGER.error("error: {}", e.getMessage());
                return null;
            }
        }
        LOGGER.error("Bucket name cannot be blank.");
        return null;
    }

    /**
     * 检查 bucket
     * @param minioClient
     * @param bucket
     * @throws InvalidBucketNameException
     * @throws NoSuchAlgorithmException
     * @throws InsufficientDataException
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoResponseException
     * @throws XmlPullParserException
     * @throws ErrorResponseException
     * @throws InternalException
     * @throws InvalidResponseException
     * @throws RegionConflictException
     */
    private void checkBucket(MinioClient minioClient, String bucket)
            throws InvalidBucketNameException, NoSuchAlgorithmException, InsufficientDataException, IOException,
            InvalidKeyException, NoResponseException, XmlPullParserException, ErrorResponseException, InternalException,
            InvalidResponseException, RegionConflictException {
        // Creates the bucket only when it is missing, and logs at info level each time it is found
        // already present.
        boolean isExist = minioClient.bucketExists(bucket);
        if (isExist) {
            LOGGER.info("Bucket {} already exists.", bucket);
        } else {
            // 创建存储桶
            minioClient.makeBucket(bucket);
        }
    }

    /**
     * 上传文件
     *
     * @param bucket       桶名
     * @param is         上传文件
     * @param destFileName 创建对象时的文件名
     * @return 成功返回上传文件名，失败返回null
     */
    public String save(String bucket, InputStream is, String destFileName) {
        // Unlike the File form there is no name fallback, so destFileName is passed to MinIO as
        // given.
        if (bucket != null && bucket.length() > 0) {
            try {
                MinioClient minioClient = this.connect();
                checkBucket(minioClient, bucket);
                // 上传文件
                minioClient.putObject(bucket, destFileName, is, null, null, null, null);
                // The stream is not closed here, on success or on failure; the caller keeps it and
                // must close it.
                return destFileName;
            } catch (MinioException | NoSuchAlgorithmException | IOException | XmlPullParserException | InvalidKeyException e) {
                LOGGER.error("error: {}", e.getMessage());
                return null;
            }
        }
        LOGGER.error("Bucket name cannot be blank.");
        return null;
    }


    /**
     * 删除文件
     *
     * @param bucket
     * @param fileName
     * @return boolean
     * @Description 删除文件
     */
    public boolean delete(String bucket, String fileName) {
        try {
            MinioClient minioClient = this.connect();
            // True means only that the remove call returned without one of the caught exceptions.
            minioClient.removeObject(bucket, fileName);
            return true;
        } catch (IOException | XmlPullParserException
                | InternalException | InvalidKeyException | NoSuchAlgorithmException
                | InvalidBucketNameException | InvalidArgumentException | InvalidResponseException
                | NoResponseException | InsufficientDataException | ErrorResponseException e) {
            LOGGER.error("error: {}", e.getMessage());
            return false;
        }
    }


    /**
     * 获取文件输入流
     * 注意，该方法获取的文件输入流没有关闭，需要主动关闭，否则，会一直占用连接
     *
     * @param bucket
     * @param fileName
     * @return InputStream，失败返回null
     * @description 获取文件输入流
     */
    public InputStream getStream(String bucket, String fileName) {
        // Stays null when the request fails, so callers test for null instead of catching an
        // exception.
        InputStream is = null;
        try {
            MinioClient minioClient = this.connect();
            is = minioClient.getObject(bucket, fileName);
        } catch (MinioException | NoSuchAlgorithmException | IOException | XmlPullParserException | InvalidKeyException e) {
            LOGGER.error("error: {}", e.getMessage());
        }

        return is;
    }


    /**
     * @param bucket
     * @param fileName
     * @return File
     * 获取文件
     */
    public File getFile(String bucket, String fileName) {
        // Rejects names that would resolve outside the temp area before any download is attempted.
        if (!isInsideTmpDir(fileName)) {
            LOGGER.error("Invalid file name: {}", fileName);
            return null;
        }
        InputStream is = getStream(bucket, fileName);
        if (is == null) {
            return null;
        }
        // Creates the temp directory on demand. The mkdirs result is not checked, so a failure
        // shows up later as an IOException from the copy.
        File dir = new File(tmpDir);
        if (!dir.exists() || dir.isFile()) {
            dir.mkdirs();
        }
        // The path is built by plain string concatenation, not new File(dir, name). With tmpDir
        // /data/tmp/ and name a.txt the file is /data/tmp/a.txt, while tmpDir /data/tmp gives
        // /data/tmpa.txt.
        File file = new File(tmpDir + fileName);
        try {
            // 复制完成后关闭输入流
            FileUtils.copyInputStreamToFile(is, file);
        } catch (IOException e) {
            LOGGER.error("error: {}", e.getMessage());
            // A failed copy returns null, the same result as a failed download.
            return null;
        }
        return file;
    }

    /**
     * Normalizes both the base and the concatenated target, so ../ segments are resolved before
     * the prefix test.
     */
    private boolean isInsideTmpDir(String fileName) {
        if (fileName == null) {
            // A null name passes this check and is left for the download step to handle.
            return true;
        }
        Path base = Paths.get(tmpDir).toAbsolutePath().normalize();
        // Without a trailing separator the concatenated file lands beside the directory, so the
        // base widens to its parent. For example, tmpDir /data/tmp and name a.txt give the target
        // /data/tmpa.txt under the base /data.
        if (!tmpDir.isEmpty() && !tmpDir.endsWith("/") && !tmpDir.endsWith(File.separator)
                && base.getParent() != null) {
            base = base.getParent();
        }
        Path target = Paths.get(tmpDir + fileName).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, and equality is excluded so a name that
        // resolves to the base itself fails. For example, with tmpDir /data/tmp/ the name ../x
        // resolves to /data/x, which is outside /data/tmp, so the result is false.
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * 写入输出流
     * @param bucket
     * @param fileName
     * @param os
     * @throws IOException
     */
    public void writeTo(String bucket, String fileName,
                        OutputStream os) throws IOException {
        // try-with-resources closes the MinIO stream even if reading or writing fails, while os is
        // flushed but left open for the caller.
        try (InputStream is = getStream(bucket, fileName)) {
            if (is == null) {
                // Turns the null from getStream into an exception, since this method reports
                // failure by throwing rather than by its return value.
                throw new IOException("Cannot get " + fileName + " from bucket " + bucket + ".");
            }
            // Copies in 1024-byte chunks. A read can return fewer bytes than the buffer holds, so
            // only the first len bytes of each read are written.
            byte[] bytes = new byte[1024];
            int len;
            while ((len = is.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }
            os.flush();
        }
    }

}
