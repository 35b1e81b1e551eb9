/*
 * Starts the Spring context with the command-line arguments. Each argument is taken as a local
 * file path: the file is saved to the configured bucket, its stored name is printed, and the
 * stored bytes are then streamed back to standard output.
 */
package com.belnevio.minio;

import com.belnevio.minio.service.MinioFileService;

import java.io.File;
import java.io.IOException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * @Description 调用示例：保存命令行给出的每个文件到配置的 bucket，打印存储名，再把对象写回标准输出
 */
@SpringBootApplication
public class MinioExample {

    public static void main(String[] args) throws IOException {
        // The try-with-resources closes the context only after every argument has been handled.
        try (ConfigurableApplicationContext context = SpringApplication.run(MinioExample.class, args)) {
            MinioFileService fileService = context.getBean(MinioFileService.class);
            for (String arg : args) {
                File file = new File(arg);
                // The file's own name is the object name, and the returned name is what the next
                // line reads back.
                String name = fileService.save(file, file.getName());
                System.out.println(name);
                fileService.writeTo(name, System.out);
                // Ends the echoed content with a newline so each file's output starts on its own
                // line.
                System.out.println();
            }
        }
    }
}
