/*
 * Builds a MinioClient from an endpoint and two keys. When the client constructor rejects the
 * endpoint or port, the error is logged and rethrown as an IllegalArgumentException that keeps the
 * original cause.
 */
package com.belnevio.minio.service.client;

import io.minio.MinioClient;
import io.minio.errors.InvalidEndpointException;
import io.minio.errors.InvalidPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description 为每次存储操作创建连接到 minIO 服务的客户端
 */
@Component
public class MinioClientProviderImpl implements MinioClientProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinioClientProviderImpl.class);

    @Override
    public MinioClient getClient(String endpoint, String accessKey, String secretKey) {
        try {
            // A new client is made on every call, so callers share no client instance.
            return new MinioClient(endpoint, accessKey, secretKey);
        } catch (InvalidEndpointException | InvalidPortException e) {
            LOGGER.error("error: {}", e.getMessage());
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
