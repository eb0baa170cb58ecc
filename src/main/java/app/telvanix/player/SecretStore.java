/*
 * Keeps named documents encrypted with an AES-GCM key held in the Android keystore, one AtomicFile
 * per name, so that a failed write rolls back and reads fall back to the backup copy. Each stored
 * file holds a 4-byte magic, a 12-byte nonce, and then the GCM ciphertext and tag. The magic is
 * also bound as associated data, and its last byte says whether the body is GZIP-compressed (2) or
 * raw (1). The text methods wrap the binary ones with UTF-8 readers and writers. Every public
 * operation holds the store's monitor, and the static key() also serialises key creation across
 * instances.
 */
package app.telvanix.player;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecretStore {
    public interface WriterAction {
        void write(Writer writer) throws IOException;
    }

    public interface ReaderAction<T> {
        T read(Reader reader) throws IOException;
    }

    /**
     * Keystore alias of the single AES key; if no key exists under it, key() makes a new one, and
     * files written under an older key then fail to decrypt.
     */
    private static final String ALIAS = "TelvaNix.private-state.v1";
    /**
     * Written at the start of every file and fed to GCM as associated data; decryptBinary also
     * accepts the same prefix with last byte 1 as an uncompressed body.
     */
    private static final byte[] MAGIC = new byte[]{'T', 'V', 'P', 2};
    /**
     * 96 MiB = 100,663,296 bytes: the cap on stored bytes (header, ciphertext and tag) for both
     * writing and reading; decoded bodies are capped at LIMIT - 32.
     */
    private static final int LIMIT = 96 * 1024 * 1024;
    /**
     * 64 KiB, used for the gzip, writer and cipher buffers and as the ciphertext read chunk.
     */
    private static final int CRYPTO_BUFFER = 64 * 1024;
    private final File directory;

    public SecretStore(Context context) {
        // The no-backup area keeps these files out of device backups; the constructor fails at
        // once rather than on the first write if the directory cannot be made.
        directory = new File(context.getNoBackupFilesDir(), "telvanix");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot create private app storage");
        }
    }

    /** Uses a caller-owned private directory. */
    SecretStore(File directory) {
        // Unlike the public constructor, this one does not create the directory; it must already
        // exist before a write.
        this.directory = directory;
    }

    /**
     * Collects the whole decrypted text in 8 KiB chunks; returns null when neither the file nor
     * its backup exists.
     */
    public synchronized String read(String name) throws IOException {
        return read(name, reader -> {
            StringBuilder value = new StringBuilder();
            char[] buffer = new char[8 * 1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                value.append(buffer, 0, count);
            }
            return value.toString();
        });
    }

    public synchronized void delete(String name) throws IOException {
        // Remove the committed file and its rollback sibling under the store lock.
        AtomicFile file = file(name);
        // AtomicFile.delete removes both the base file and its .bak sibling but reports nothing,
        // so the existence check below turns a silent failure into an IOException.
        file.delete();
        if (file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists()) {
            throw new IOException("Private state could not be removed.");
        }
    }

    public synchronized <T> T read(String name, ReaderAction<T> action) throws IOException {
        AtomicFile file = file(name);
        // The backup counts too, because AtomicFile.openRead restores from it when the base file
        // was left mid-write.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
            return null;
        }
        try (InputStream raw = file.openRead()) {
            // Keystore and cipher setup failures arrive as GeneralSecurityException and are
            // rethrown as IOException, so callers handle one exception type; a bad tag already
            // surfaces as IOException from the stream.
            return decrypt(raw, key(), action);
        } catch (GeneralSecurityException error) {
            throw new IOException("Private state cannot be decrypted on this device", error);
        }
    }

    /**
     * Pairs a decoded value with the SHA-256 of the stored file bytes, so a caller can later
     * compare it with fingerprint() without decrypting.
     */
    static final class Hashed<T> {
        final T value;
        final byte[] fingerprint;

        Hashed(T value, byte[] fingerprint) {
            this.value = value;
            this.fingerprint = fingerprint;
        }
    }

    /** Reads an encrypted document together with the SHA-256 of its stored bytes. */
    synchronized <T> Hashed<T> readHashed(String name, ReaderAction<T> action)
            throws IOException {
        AtomicFile file = file(name);
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
            return null;
        }
        try (InputStream raw = file.openRead()) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest sees every byte pulled from the file, and decryptBinary drains the
            // ciphertext to its end before returning.
            T value = decrypt(new DigestInputStream(raw, digest), key(), action);
            // The digest is only taken after decryption and tag check succeed, so a file that
            // fails authentication yields no fingerprint.
            return new Hashed<>(value, digest.digest());
        } catch (GeneralSecurityException error) {
            throw new IOException("Private state cannot be authenticated", error);
        }
    }

    /** Hashes the stored encrypted file, bounded by LIMIT, without decrypting it. */
    synchronized byte[] fingerprint(String name) throws IOException {
        AtomicFile file = file(name);
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
            return null;
        }
        // Hashes the raw stored bytes, so no key is needed; the GeneralSecurityException branch
        // can only come from MessageDigest.getInstance.
        try (InputStream raw = new PlaylistParser.LimitedInputStream(file.openRead(), LIMIT)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[CRYPTO_BUFFER];
            int count;
            while ((count = raw.read(buffer)) != -1) digest.update(buffer, 0, count);
            return digest.digest();
        } catch (GeneralSecurityException error) {
            throw new IOException("Private state identity unavailable", error);
        }
    }

    synchronized <T> T readBinary(String name, BinaryReaderAction<T> action) throws IOException {
        AtomicFile file = file(name);
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
            return null;
        }
        try (InputStream raw = file.openRead()) {
            // Binary reads use the same decoded-size cap as text reads, LIMIT - 32 = 100,663,264
            // bytes.
            return decryptBinary(raw, key(), action, LIMIT - 32L);
        } catch (GeneralSecurityException error) {
            throw new IOException("Private cache cannot be decrypted", error);
        }
    }

    public synchronized void write(String name, String text) throws IOException {
        write(name, writer -> writer.write(text));
    }

    public synchronized void write(String name, WriterAction action) throws IOException {
        AtomicFile file = file(name);
        FileOutputStream output = null;
        try {
            // The key is fetched before startWrite, so a keystore failure leaves the current file
            // untouched and needs no rollback.
            SecretKey key = key();
            output = file.startWrite();
            encrypt(output, key, action);
            // encrypt has already closed its stream chain, writing the GZIP trailer and GCM tag,
            // but left the FileOutputStream open, which finishWrite needs to sync and commit it.
            file.finishWrite(output);
        } catch (GeneralSecurityException error) {
            throw new IOException("Could not encrypt private state", error);
        } catch (IOException | RuntimeException | Error error) {
            // failWrite discards the partial new file and keeps the previously committed content;
            // output is null when key() or startWrite failed before any file was opened.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    synchronized void writeBinary(String name, BinaryWriterAction action) throws IOException {
        AtomicFile file = file(name);
        FileOutputStream output = null;
        try {
            SecretKey key = key();
            output = file.startWrite();
            encryptBinary(output, key, action);
            file.finishWrite(output);
        } catch (GeneralSecurityException error) {
            throw new IOException("Private cache cannot be encrypted", error);
        } catch (IOException | RuntimeException | Error error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    /** Writes an encrypted document and returns the ciphertext byte-stream identity. */
    synchronized byte[] writeHashed(String name, WriterAction action) throws IOException {
        AtomicFile file = file(name);
        FileOutputStream output = null;
        try {
            SecretKey key = key();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            output = file.startWrite();
            // The digest stream sits directly on the file stream, so it hashes exactly the stored
            // bytes: magic, nonce, ciphertext and tag.
            encrypt(new DigestOutputStream(output, digest), key, action);
            file.finishWrite(output);
            // Taken after finishWrite succeeds, so the returned hash matches what
            // fingerprint(name) and readHashed compute for the committed file.
            return digest.digest();
        } catch (GeneralSecurityException error) {
            throw new IOException("Private state cannot be encrypted", error);
        } catch (IOException | RuntimeException | Error error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    static void encrypt(OutputStream raw, SecretKey key, WriterAction action) throws IOException {
        encryptBinary(raw, key, destination -> {
            // Closing the writer here closes the whole chain down to the flushing filter, which
            // finishes the GZIP trailer and makes the cipher emit its tag.
            try (Writer writer = bufferedWriter(new OutputStreamWriter(destination, StandardCharsets.UTF_8))) {
                action.write(writer);
            }
        });
    }

    static void encryptBinary(OutputStream raw, SecretKey key, BinaryWriterAction action) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No nonce is passed: the key requires randomized encryption, so the provider picks a
            // fresh one, read back with getIV below.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD(MAGIC);
            byte[] iv = cipher.getIV();
            // decryptBinary reads a fixed 16-byte header (4 magic + 12 nonce), so any other nonce
            // length would make the file unreadable.
            if (iv.length != 12) throw new IOException("Unsupported encryption nonce");
            // Caps the whole stored file, including header and tag, at LIMIT.
            OutputStream limited = new LimitedOutputStream(raw, LIMIT);
            limited.write(MAGIC);
            limited.write(iv);
            // Closing the cipher stream only flushes; the underlying stream stays open.
            FilterOutputStream flushing = new FilterOutputStream(limited) {
                // FilterOutputStream's default array write goes one byte at a time, so this
                // override passes whole arrays straight through.
                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException {
                    out.write(buffer, offset, count);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            };
            // Batches small GZIP writes into 64 KiB chunks before they reach the cipher.
            OutputStream cipherOutput = new BufferedOutputStream(
                new CipherOutputStream(flushing, cipher), CRYPTO_BUFFER);
            // def is the Deflater inherited by GZIPOutputStream; BEST_SPEED trades file size for
            // CPU time.
            OutputStream compressed = new GZIPOutputStream(cipherOutput, CRYPTO_BUFFER) {
                { def.setLevel(Deflater.BEST_SPEED);
                }};
            // Caps the uncompressed bytes the action may write. Example: after 100,663,264 bytes,
            // one more byte throws, and the caller's failWrite discards the file.
            try (OutputStream source = new LimitedOutputStream(
                    compressed, LIMIT - 32L)) {
                // If the action throws, try-with-resources still closes the chain and a tag is
                // written, but the exception reaches the caller, which rolls the file back.
                action.write(source);
            }
        } catch (GeneralSecurityException error) {
            throw new IOException("Could not encrypt private state", error);
        }
    }

    static <T> T decrypt(InputStream raw, SecretKey key, ReaderAction<T> action) throws IOException {
        // The default decode cap equals the uncompressed cap enforced when writing.
        return decrypt(raw, key, action, LIMIT - 32L);
    }

    static <T> T decrypt(InputStream raw, SecretKey key, ReaderAction<T> action,
            long logicalLimit) throws IOException {
        return decryptBinary(raw, key, source -> {
            // The reader is not closed here; decryptBinary's try-with-resources closes the
            // underlying streams.
            Reader reader = new InputStreamReader(source, StandardCharsets.UTF_8);
            // The action may return before reading to the end, so the loop below consumes the rest
            // of the text.
            T value = action.read(reader);
            char[] buffer = new char[8 * 1024];
            while (reader.read(buffer) != -1) {
                // Drain the rest so the whole stream is authenticated.
            }
            return value;
        }, logicalLimit);
    }

    static <T> T decryptBinary(InputStream raw, SecretKey key, BinaryReaderAction<T> action,
            long logicalLimit) throws IOException {
        // Bounds the stored bytes read at LIMIT before anything is decrypted.
        PlaylistParser.LimitedInputStream ciphertextAndHeader =
            new PlaylistParser.LimitedInputStream(raw, LIMIT);
        byte[] header = new byte[16];
        // readFully throws EOFException when a file is shorter than the 16-byte header.
        new DataInputStream(ciphertextAndHeader).readFully(header);
        byte[] magic = Arrays.copyOfRange(header, 0, 4);
        boolean gzipBody = magic[0] == 'T' && magic[1] == 'V' && magic[2] == 'P' && magic[3] == 2;
        if (!gzipBody && (magic[0] != 'T' || magic[1] != 'V' || magic[2] != 'P' || magic[3] != 1)) {
            throw new IOException("Unsupported private state format");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag; the nonce is header bytes 4 to 15, as written by encryptBinary.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128,
                Arrays.copyOfRange(header, 4, 16)));
            // The associated data must equal what was written, so a file whose version byte was
            // switched between 1 and 2 fails the tag check instead of being decoded the wrong way.
            cipher.updateAAD(magic);
            try (AuthenticatedCipherInputStream authenticated =
                    new AuthenticatedCipherInputStream(ciphertextAndHeader, cipher)) {
                // Version 2 bodies are GZIP-compressed; the decoded stream is bounded by logicalLimit.
                java.io.InputStream logical = gzipBody
                    ? new GZIPInputStream(authenticated, CRYPTO_BUFFER) : authenticated;
                try (InputStream source =
                        new PlaylistParser.LimitedInputStream(logical, logicalLimit)) {
                    T value = action.read(source);
                    byte[] decodedDrain = new byte[8 * 1024];
                    while (source.read(decodedDrain) != -1) {
                        // Drain the decoded stream.
                    }
                    byte[] cipherDrain = new byte[8 * 1024];
                    while (authenticated.read(cipherDrain) != -1) {
                        // Drain the cipher stream so the GCM tag is verified.
                    }
                    // The value is returned only after doFinal has checked the tag; a bad tag
                    // throws from the drain above and the value is dropped.
                    return value;
                }
            }
        } catch (GeneralSecurityException error) {
            throw new IOException("Private state cannot be decrypted on this device", error);
        }
    }

    static Writer bufferedWriter(Writer writer) {
        // Shares CRYPTO_BUFFER so text output reaches the GZIP stream in 64 KiB pieces.
        return new BufferedWriter(writer, CRYPTO_BUFFER);
    }

    interface BinaryWriterAction {
        void write(OutputStream output) throws IOException;
    }

    interface BinaryReaderAction<T> {
        T read(InputStream input) throws IOException;
    }

    /**
     * Counts bytes down from a fixed budget and throws before forwarding any write that would
     * exceed it.
     */
    static final class LimitedOutputStream extends FilterOutputStream {
        private long remaining;

        LimitedOutputStream(OutputStream output, long remaining) {
            super(output);
            this.remaining = remaining;
        }

        private void count(int bytes) throws IOException {
            remaining -= bytes;
            // remaining stays negative after a failure, so every later write also throws. Example:
            // budget 10, writing 11 bytes gives -1 and nothing is forwarded.
            if (remaining < 0) throw new IOException("Output size limit exceeded");
        }

        @Override
        public void write(int value) throws IOException {
            count(1);
            out.write(value);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            count(count);
            out.write(buffer, offset, count);
        }
    }

    /** Decrypts an AES-GCM stream and keeps failing with the first error it met. */
    static final class AuthenticatedCipherInputStream extends InputStream {
        private final InputStream source;
        /**
         * Nulled after doFinal, after a failure or after close; later reads are refused by
         * checkOpen or by ended being set.
         */
        private Cipher cipher;
        private byte[] encrypted = new byte[CRYPTO_BUFFER];
        /**
         * The current decrypted chunk; cursor is the next unread index in it.
         */
        private byte[] plain;
        private int cursor;
        private boolean ended;
        private boolean closed;
        /**
         * Kept once set, so later reads rethrow the same error instead of going on with a broken
         * cipher state.
         */
        private IOException failure;

        AuthenticatedCipherInputStream(InputStream source, Cipher cipher) {
            if (source == null || cipher == null) throw new NullPointerException();
            this.source = source;
            this.cipher = cipher;
        }

        @Override public int read() throws IOException {
            // & 0xff turns the signed byte into the 0–255 range that read() must return.
            return next() ? plain[cursor++] & 0xff : -1;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (offset < 0 || length < 0 || length > buffer.length - offset) {
                throw new IndexOutOfBoundsException();
            }
            checkOpen();
            // A zero-length request returns 0 even at end of stream, as the InputStream contract
            // requires.
            if (length == 0) return 0;
            if (!next()) return -1;
            // Copies only from the current chunk, so one call never spans two cipher outputs.
            int count = Math.min(length, plain.length - cursor);
            System.arraycopy(plain, cursor, buffer, offset, count);
            cursor += count;
            return count;
        }

        private void checkOpen() throws IOException {
            if (failure != null) throw failure;
            if (closed) throw new IOException("Private state stream is closed");
        }

        /**
         * Makes plain hold unread bytes, returning false only at a clean end after the tag has
         * been verified.
         */
        private boolean next() throws IOException {
            checkOpen();
            if (plain != null && cursor < plain.length) return true;
            plain = null;
            cursor = 0;
            // GCM decryption may return null or empty output from update, holding plaintext back
            // until doFinal, so the loop keeps feeding ciphertext until some bytes come out or the
            // input ends.
            while (!ended) {
                try {
                    int count = source.read(encrypted, 0, encrypted.length);
                    // A zero-byte read would otherwise spin the loop; the single-byte read makes
                    // progress or detects the end.
                    if (count == 0) {
                        int value = source.read();
                        if (value == -1) count = -1;
                        else {
                            encrypted[0] = (byte) value;
                            count = 1;
                        }
                    }
                    if (count == -1) {
                        ended = true;
                        try {
                            // doFinal checks the tag over all ciphertext fed so far and throws on
                            // mismatch, which the catch below records as the failure.
                            plain = cipher.doFinal();
                        } finally {
                            // Release the AEAD state and ciphertext scratch promptly.
                            cipher = null;
                            encrypted = null;
                        }
                    } else plain = cipher.update(encrypted, 0, count);
                } catch (IOException | GeneralSecurityException | RuntimeException error) {
                    ended = true;
                    cipher = null;
                    encrypted = null;
                    // Non-IO errors, such as a bad tag, are wrapped so callers only see
                    // IOException.
                    failure = error instanceof IOException ? (IOException) error
                        : new IOException("Private state cannot be authenticated", error);
                    throw failure;
                }
                // An empty final chunk leaves ended true, so the loop exits and the stream reports
                // end.
                if (plain != null && plain.length != 0) return true;
            }
            return false;
        }

        @Override public void close() throws IOException {
            // Repeated close calls do nothing, so nested try-with-resources blocks closing the
            // same stream twice are harmless.
            if (closed) return;
            closed = true;
            cipher = null;
            encrypted = null;
            plain = null;
            source.close();
        }
    }

    private AtomicFile file(String name) {
        // Only letters, digits, '_' and '-', 1 to 80 characters, so a name cannot hold a separator
        // or dot and always stays inside the directory. Example: "settings" maps to settings.enc,
        // with backup settings.enc.bak.
        if (!name.matches("[A-Za-z0-9_-]{1,80}")) {
            throw new IllegalArgumentException("Invalid private storage name");
        }
        return new AtomicFile(new File(directory, name + ".enc"));
    }

    /**
     * Static and synchronized so that two stores racing on first use cannot both generate a key
     * under the alias.
     */
    private static synchronized SecretKey key() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore needs load(null) before any lookup.
        store.load(null);
        Key existing = store.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }
}
