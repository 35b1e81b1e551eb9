/*
 * Supplies a MinIO client for a given endpoint and access key pair.
 */
package com.belnevio.minio.service.client;

import io.minio.MinioClient;

public interface MinioClientProvider {
    MinioClient getClient(String endpoint, String accessKey, String secretKey);
}
