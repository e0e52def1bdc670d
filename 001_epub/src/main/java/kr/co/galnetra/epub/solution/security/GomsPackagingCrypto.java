/*
 * Packs a template folder into a zip and seals it into a .goms file, and reverses that to unpack
 * one into a folder. Export runs zipDirectory, then encryptZipToGoms; import runs
 * decryptGomsToDirectory. Both crypto steps derive the AES key through key from the fixed
 * passphrase and the per-file salt. Both also bind the magic bytes as GCM associated data, so
 * encryption and decryption must pass the same bytes.
 */
package kr.co.galnetra.epub.solution.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * GomsBook 템플릿 패키지(.goms) 암호화/복호화.
 * <pre>
 * .goms = "GOMS" + 버전(1바이트) + salt(16) + iv(12) + AES-256-GCM(zip)
 * </pre>
 * 키는 이 클래스가 가진 암호문구에서 PBKDF2(salt)로 만든다. GCM 인증 태그가 맞지 않으면(손상/변조) 복호화를 거부한다.
 */
public final class GomsPackagingCrypto {

	private static final byte[] MAGIC = "GOMS".getBytes(StandardCharsets.US_ASCII);
	private static final int VERSION = 1;
	private static final char[] PASSPHRASE = "kr.co.galnetra.epub.GomsBook.template.package".toCharArray();
	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 12;

	private GomsPackagingCrypto() {}

	/** 폴더 안의 파일/폴더를 (폴더 기준 상대 경로로) zip 으로 묶는다 */
	public static void zipDirectory(Path src, Path zip) throws IOException {
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(src)) {
			// The root itself is excluded, and paths are sorted so a directory's entry is written
			// before the files inside it.
			paths = walk.filter(p -> !p.equals(src)).sorted().toList();
		}
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (Path p : paths) {
				// Separators become forward slashes, so entry names match across platforms.
				String name = src.relativize(p).toString().replace('\\', '/');
				if (Files.isDirectory(p)) {
					out.putNextEntry(new ZipEntry(name + "/"));
				} else {
					out.putNextEntry(new ZipEntry(name));
					Files.copy(p, out);
				}
				out.closeEntry();
			}
		}
	}

	/** zip 을 암호화해 .goms 로 쓴다 */
	public static void encryptZipToGoms(Path zip, Path out) throws IOException, GeneralSecurityException {
		// A fresh random salt and IV are drawn each time, so encrypting the same zip twice gives
		// different output.
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_LEN];
		byte[] iv = new byte[IV_LEN];
		random.nextBytes(salt);
		random.nextBytes(iv);

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(salt), new GCMParameterSpec(128, iv));
		cipher.updateAAD(MAGIC);
		byte[] encrypted = cipher.doFinal(Files.readAllBytes(zip));

		try (OutputStream os = Files.newOutputStream(out)) {
			os.write(MAGIC);
			os.write(VERSION);
			os.write(salt);
			os.write(iv);
			os.write(encrypted);
		}
	}

	/** .goms 를 복호화해 폴더에 푼다. 손상/변조된 파일이면 아무것도 풀지 않고 IOException */
	public static void decryptGomsToDirectory(Path goms, Path dir) throws IOException, GeneralSecurityException {
		byte[] data = Files.readAllBytes(goms);
		// The header is 4 magic + 1 version + 16 salt + 12 IV = 33 bytes; the ciphertext with its
		// 16-byte tag starts right after it.
		int head = MAGIC.length + 1 + SALT_LEN + IV_LEN;
		if (data.length < head || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC) || data[MAGIC.length] != VERSION) {
			throw new IOException("GomsBook 패키지(.goms) 형식이 아닙니다: " + goms.getFileName());
		}
		byte[] salt = Arrays.copyOfRange(data, MAGIC.length + 1, MAGIC.length + 1 + SALT_LEN);
		byte[] iv = Arrays.copyOfRange(data, head - IV_LEN, head);

		byte[] zip;
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(salt), new GCMParameterSpec(128, iv));
			cipher.updateAAD(MAGIC);
			// doFinal checks the tag over the whole ciphertext before returning, so a bad tag is
			// raised before any entry is written.
			zip = cipher.doFinal(data, head, data.length - head);
		} catch (javax.crypto.AEADBadTagException e) {
			throw new IOException(".goms 파일이 손상되었거나 변조되어 복호화할 수 없습니다: " + goms.getFileName(), e);
		}

		Path root = dir.toAbsolutePath().normalize();
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				// Each entry is resolved and normalized against the absolute target folder. A name
				// like ../x would land outside it and is rejected with IOException; entries
				// already written stay on disk.
				Path target = root.resolve(e.getName()).normalize();
				if (!target.startsWith(root)) {
					throw new IOException("잘못된 항목 경로: " + e.getName());
				}
				if (e.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					// Existing files are overwritten. The cast selects the Files.copy(InputStream,
					// ...) overload, which reads only the current entry.
					Files.copy((InputStream) in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static SecretKeySpec key(byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// PBKDF2-HMAC-SHA256 with 65536 iterations yields a 256-bit key, so the same salt always
		// gives the same key.
		byte[] k = f.generateSecret(new PBEKeySpec(PASSPHRASE, salt, 65536, 256)).getEncoded();
		return new SecretKeySpec(k, "AES");
	}
}
