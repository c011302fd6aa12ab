/*
 * Fetches a file from a file server into a local directory, under a name derived by hashing the
 * file name together with a token. The download is checked against a companion .md5 file fetched
 * from the same URL plus ".md5", and the original name is recorded in a ".raw" file next to it.
 * download builds both the URL and the local path from that one hashed name, and returnPath skips
 * all fetching when a regular file already exists at the path. Download, read and mismatch
 * failures surface as RuntimeException after the file at the path is deleted.
 */
package uyun.ant.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Downloader {
    private String fileServerUrl;
    private String fileStorePath;

    public Downloader(String fileServerUrl, String fileStorePath) {
        this.fileServerUrl = fileServerUrl;
        this.fileStorePath = fileStorePath;
    }

    /**
     * Download a file.
     * Flow: 1. download file; 2. download *.md5; 3. match md5; 4. create raw; 5. return file path.
     *
     * @param fileName i.e. aaa.txt, etc.
     * @return path of the file
     */
    public String download(String fileName, String token) {
        // For "aaa.txt", this is the hex SHA-224 of "aaa.txt" followed by the token, then ".txt".
        String hashedFileName = genHashedFileName(fileName, token);
        return returnPath(
                genUrl(fileServerUrl, hashedFileName),
                genPath(fileStorePath, hashedFileName),
                fileName);
    }

    private String returnPath(String url, String path, String fileName) {
        // An existing regular file at the path is returned without re-checking its MD5 or its .raw
        // file.
        if (!fileExists(path)) {
            // The file is fetched before its .md5; if either fails or they don't match, the file
            // is deleted before the exception goes on, so the next call fetches it again.
            try {
                // Arguments are evaluated left to right, so the file is fetched before its .md5.
                // matchMd5 either returns true or throws, so createRaw runs whenever both
                // downloads match.
                if (matchMd5(downloadFile(url, path), downloadMd5(url, path))) {
                    createRaw(path, fileName);
                }
            } catch (RuntimeException e) {
                // deleteQuietly ignores a missing file, so this cleanup works whichever step
                // failed; only the main file is removed.
                FileUtils.deleteQuietly(new File(path));
                throw e;
            }
        }
        return path;
    }

    private boolean fileExists(String path) {
        File f = new File(path);
        return f.exists() && !f.isDirectory();
    }

    private boolean matchMd5(String path, String md5Path) {
        // The check is an exact string comparison with the whole .md5 file content against
        // lowercase hex, so a trailing newline or uppercase hex in that file makes it fail.
        if (genMd5(path).equals(readMd5(md5Path))) {
            return true;
        } else {
            throw new RuntimeException("MD5 not match");
        }
    }

    private String readMd5(String md5Path) {
        try {
            return FileUtils.readFileToString(
                    new File(md5Path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("read MD5 fail", e);
        }
    }

    private String downloadMd5(String url, String path) {
        return downloadFile(url + ".md5", path + ".md5");
    }

    private String downloadFile(String url, String path) {
        try {
            // copyURLToFile creates missing parent directories and overwrites any file already at
            // the path.
            FileUtils.copyURLToFile(new URL(url), new File(path));
            return path;
        } catch (IOException e) {
            throw new RuntimeException("download fail", e);
        }
    }

    private boolean createRaw(String path, String fileName) {
        // The .raw file holds the original file name as UTF-8 text; its boolean result is not used
        // by returnPath.
        return createFile(path + ".raw", fileName);
    }

    private String genMd5(String path) {
        try (FileInputStream fis = new FileInputStream(new File(path))) {
            return DigestUtils.md5Hex(fis);
        } catch (IOException e) {
            throw new RuntimeException("gen MD5 fail", e);
        }
    }

    private boolean createFile(String path, String content) {
        try {
            FileUtils.write(new File(path), content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            // An IOException here is printed and reported as false instead of thrown, so a failed
            // .raw write does not fail the download.
            e.printStackTrace();
            return false;
        }
    }

    private String genUrl(String fileServerUrl, String hashedFileName) {
        return fileServerUrl + "/" + hashedFileName;
    }

    private String genPath(String fileStorePath, String hashedFileName) {
        // Paths.get joins the store directory and name with the platform separator.
        return Paths.get(fileStorePath, hashedFileName).toString();
    }

    private String genHashedFileName(String fileName, String token) {
        // A name without an extension gives an empty extension, so "README" maps to the hash
        // followed by a bare ".".
        return hash(fileName, token) + "." + getExt(fileName);
    }

    private String hash(String fileName, String token) {
        return Converter.bytesToHexString(sha224(fileName + token));
    }

    /**
     * The name and token are joined with no separator, so "ab" with token "c" hashes the same as
     * "a" with token "bc".
     */
    private byte[] sha224(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-224");
            md.update(str.getBytes("UTF-8"));
            return md.digest();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException("sha224 fail", e);
        }
    }

    private String getExt(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }

}
