/*
 * Runs each MinioFileService operation through the Spring context against the store at the
 * configured endpoint. The client() helper builds a separate client from the same properties so
 * bucket checks bypass the service. localFile() writes the fixed content into JUnit's per-test
 * folder, and read() pulls an object back through getStream. Each test uses its own bucket or
 * object names, so no test depends on another's leftovers. The tests check the results the service
 * reports instead of exceptions: true or false, a name or null.
 */
package com.belnevio.minio.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnevio.minio.config.MinioProperties;
import com.belnevio.minio.service.client.MinioClientProvider;

import io.minio.MinioClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Each job of MinioFileService, as Spring wires it, against the S3 stand-in.
 */
@SpringBootTest
class MinioFileServiceTest {

    /**
     * Every stored object is compared byte for byte against this one array.
     */
    private static final byte[] CONTENT = "hello minio".getBytes(StandardCharsets.UTF_8);

    @Autowired
    private MinioFileService fileService;

    @Autowired
    private MinioProperties properties;

    @Autowired
    private MinioClientProvider clientProvider;

    @TempDir
    Path dir;

    private MinioClient client() {
        return clientProvider.getClient(properties.getEndpoint(), properties.getAccessKey(), properties.getSecretKey());
    }

    /**
     * Writing the same name twice overwrites it, because Files.write truncates by default.
     */
    private File localFile(String name) throws Exception {
        return Files.write(dir.resolve(name), CONTENT).toFile();
    }

    /**
     * getStream gives null for a missing object, so reading one here fails with a
     * NullPointerException rather than returning empty bytes.
     */
    private byte[] read(String bucket, String name) throws Exception {
        try (InputStream is = fileService.getStream(bucket, name)) {
            return is.readAllBytes();
        }
    }

    @Test
    void createBucketMakesItAndAcceptsAnExistingOne() throws Exception {
        assertTrue(fileService.createBucket("created"));
        assertTrue(client().bucketExists("created"));
        // A second create on an existing bucket still reports true.
        assertTrue(fileService.createBucket("created"));
    }

    @Test
    void deleteBucketRemovesItAcceptsAnAbsentOneAndReportsARefusal() throws Exception {
        fileService.createBucket("deleted");
        assertTrue(fileService.deleteBucket("deleted"));
        assertFalse(client().bucketExists("deleted"));
        // Deleting a bucket that is already gone also reports true.
        assertTrue(fileService.deleteBucket("deleted"));

        fileService.save("full", localFile("a.txt"));
        // The bucket now holds a.txt, which makes the store refuse removal, so deleteBucket gives
        // false.
        assertFalse(fileService.deleteBucket("full"));
    }

    @Test
    void saveFileStoresUnderTheGivenOwnOrConfiguredNames() throws Exception {
        File file = localFile("own.txt");
        // The three save overloads each take a different route: an explicit bucket and name, a
        // bucket plus the file's own name, and the configured bucket with a given name.
        assertEquals("dest.txt", fileService.save("uploads", file, "dest.txt"));
        assertArrayEquals(CONTENT, read("uploads", "dest.txt"));
        assertEquals("own.txt", fileService.save("uploads", file));
        assertArrayEquals(CONTENT, read("uploads", "own.txt"));
        assertEquals("conf.txt", fileService.save(file, "conf.txt"));
        assertArrayEquals(CONTENT, read(properties.getBucket(), "conf.txt"));
        // An empty bucket name yields null instead of an exception.
        assertNull(fileService.save("", file, "dest.txt"));
    }

    @Test
    void saveStreamStoresItsBytes() throws Exception {
        assertEquals("stream.txt", fileService.save("streams", new ByteArrayInputStream(CONTENT), "stream.txt"));
        assertArrayEquals(CONTENT, read("streams", "stream.txt"));
        // A null bucket is handled the same way as an empty one.
        assertNull(fileService.save(null, new ByteArrayInputStream(CONTENT), "stream.txt"));
    }

    @Test
    void deleteRemovesTheObjectAndReportsAClientError() throws Exception {
        fileService.save(localFile("gone.txt"), "gone.txt");
        assertTrue(fileService.delete("gone.txt"));
        // Once deleted, the object reads as null just like one that never existed.
        assertNull(fileService.getStream("gone.txt"));
        // The store's error for an empty bucket name comes back as false, not as a thrown
        // exception.
        assertFalse(fileService.delete("", "gone.txt"));
    }

    @Test
    void getStreamReadsTheObjectOrGivesNull() throws Exception {
        fileService.save(localFile("read.txt"), "read.txt");
        try (InputStream is = fileService.getStream("read.txt")) {
            assertArrayEquals(CONTENT, is.readAllBytes());
        }
        assertNull(fileService.getStream("missing.txt"));
    }

    @Test
    void getFileFetchesIntoTmpDirOrGivesNull() throws Exception {
        fileService.save(localFile("fetched.txt"), "sub/fetched.txt");
        File file = fileService.getFile("sub/fetched.txt");
        // The copy lands under tmpDir with the object's folder path kept. Both sides are made
        // absolute because tmpDir may be a relative path.
        assertEquals(new File(properties.getTmpDir(), "sub/fetched.txt").getAbsoluteFile(), file.getAbsoluteFile());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        // A name that climbs out of tmpDir with .. is refused with null.
        assertNull(fileService.getFile("../x"));
        assertNull(fileService.getFile("missing.txt"));
        // the copy fails: sub/fetched.txt is a file in tmp-dir now, not a folder
        fileService.save(localFile("nested.txt"), "sub/fetched.txt/nested.txt");
        assertNull(fileService.getFile("sub/fetched.txt/nested.txt"));
    }

    @Test
    void writeToCopiesTheObjectAndFlushes() throws Exception {
        fileService.save(localFile("written.txt"), "written.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // BufferedOutputStream keeps the bytes until flushed, so the assertion below passes only
        // if writeTo flushes the stream.
        fileService.writeTo("written.txt", new BufferedOutputStream(bytes));
        assertArrayEquals(CONTENT, bytes.toByteArray());
    }
}
