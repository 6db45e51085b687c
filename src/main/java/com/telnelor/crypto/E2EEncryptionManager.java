/*
 * Encrypts audio files for one recipient with hybrid encryption: each file gets a fresh AES-256
 * key in CBC mode, that key is wrapped with the recipient's RSA public key, and a SHA-256 hash of
 * the ciphertext is encrypted with the local RSA private key so the receiver can check it with the
 * sender's public key. The local RSA key pair is loaded from, or generated into, a private
 * preferences file when the object is constructed, and every later call relies on userKeyPair
 * having been set then. encryptAudioFile builds an EncryptedAudioData bundle and decryptAudioData
 * turns one back into a file on disk. Failures are logged and reported as a null return, not
 * thrown.
 */
package com.telnelor.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Manages end-to-end encryption for audio messages
 */
public class E2EEncryptionManager {
    
    private static final String TAG = "E2EEncryptionManager";
    private static final String PREFS_NAME = "TelneLor_E2E";
    /**
     * Both keys are stored Base64-encoded with Base64.DEFAULT, so the strings may contain line
     * breaks; the same flag is used when decoding them.
     */
    private static final String PRIVATE_KEY_PREF = "private_key";
    private static final String PUBLIC_KEY_PREF = "public_key";
    
    // Encryption algorithms
    private static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
    /**
     * CBC with PKCS5 padding grows the output to the next multiple of 16 bytes; a 20000-byte file
     * becomes 20016 bytes, because input that is already a multiple of 16 gets a whole extra
     * padding block.
     */
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int RSA_KEY_SIZE = 2048;
    private static final int AES_KEY_SIZE = 256;
    
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Set by initializeKeys during construction and stays null only if key generation itself
     * failed, in which case getPublicKeyBase64 returns null and both encrypt and decrypt fail
     * inside their try blocks and return null.
     */
    private KeyPair userKeyPair;
    
    // Initialize BouncyCastle provider
    static {
        // Drops any provider already registered as BC and appends this BouncyCastle instance at
        // the end of the provider list, so getInstance calls without a provider name still prefer
        // the providers registered before it.
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
    }
    
    public E2EEncryptionManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        initializeKeys();
    }
    
    /**
     * Initialize encryption keys
     */
    private void initializeKeys() {
        try {
            String privateKeyStr = prefs.getString(PRIVATE_KEY_PREF, null);
            String publicKeyStr = prefs.getString(PUBLIC_KEY_PREF, null);
            
            // Stored keys are reused only when both halves are present; if either is missing, a
            // new pair is generated and both entries are overwritten.
            if (privateKeyStr != null && publicKeyStr != null) {
                // Load existing keys
                byte[] privateKeyBytes = Base64.decode(privateKeyStr, Base64.DEFAULT);
                byte[] publicKeyBytes = Base64.decode(publicKeyStr, Base64.DEFAULT);
                
                KeyPairGenerator.getInstance("RSA");
                PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
                X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
                
                PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(privateKeySpec);
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
                
                userKeyPair = new KeyPair(publicKey, privateKey);
                Log.d(TAG, "Loaded existing encryption keys");
            } else {
                // Generate new keys
                generateNewKeyPair();
            }
        } catch (Exception e) {
            // Stored data that fails to decode or parse is replaced by a new pair, so anything
            // wrapped to the old public key can no longer be decrypted here.
            Log.e(TAG, "Error initializing keys", e);
            generateNewKeyPair();
        }
    }
    
    /**
     * Generate new RSA key pair
     */
    private void generateNewKeyPair() {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            // A 2048-bit modulus makes every RSA output 256 bytes, so the wrapped session key and
            // the signature in EncryptedAudioData are each 256 bytes long.
            keyGen.initialize(RSA_KEY_SIZE, new SecureRandom());
            userKeyPair = keyGen.generateKeyPair();
            
            // Save keys
            String privateKeyStr = Base64.encodeToString(userKeyPair.getPrivate().getEncoded(), Base64.DEFAULT);
            String publicKeyStr = Base64.encodeToString(userKeyPair.getPublic().getEncoded(), Base64.DEFAULT);
            
            // apply writes asynchronously; userKeyPair is already set in memory, so this instance
            // uses the new pair even before the write reaches disk.
            prefs.edit()
                    .putString(PRIVATE_KEY_PREF, privateKeyStr)
                    .putString(PUBLIC_KEY_PREF, publicKeyStr)
                    .apply();
            
            Log.d(TAG, "Generated new encryption keys");
        } catch (Exception e) {
            Log.e(TAG, "Error generating key pair", e);
        }
    }
    
    /**
     * Get user's public key for sharing
     */
    public String getPublicKeyBase64() {
        if (userKeyPair == null) return null;
        return Base64.encodeToString(userKeyPair.getPublic().getEncoded(), Base64.DEFAULT);
    }
    
    /**
     * Encrypt audio file for recipient
     */
    public EncryptedAudioData encryptAudioFile(File audioFile, String recipientPublicKeyBase64) {
        try {
            // Generate session key for AES encryption
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // A fresh 32-byte key and a fresh 16-byte IV are made for every file, so the same
            // recording encrypted twice gives different ciphertext.
            keyGen.init(AES_KEY_SIZE);
            SecretKey sessionKey = keyGen.generateKey();
            
            // Generate IV
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            
            // Encrypt audio file with AES
            Cipher aesCipher = Cipher.getInstance(AES_ALGORITHM);
            aesCipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));
            
            FileInputStream fis = new FileInputStream(audioFile);
            // The whole ciphertext is collected in memory before anything else happens, so memory
            // use grows with the file size.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            
            try {
                while ((bytesRead = fis.read(buffer)) != -1) {
                    // update may hold back a partial block and return nothing for a short read;
                    // doFinal then emits the held bytes plus padding.
                    byte[] encrypted = aesCipher.update(buffer, 0, bytesRead);
                    if (encrypted != null) {
                        baos.write(encrypted);
                    }
                }
                
                byte[] finalBlock = aesCipher.doFinal();
                if (finalBlock != null) {
                    baos.write(finalBlock);
                }
            } finally {
                fis.close();
            }
            
            byte[] encryptedAudio = baos.toByteArray();
            
            // Encrypt session key with recipient's public key
            byte[] recipientPublicKeyBytes = Base64.decode(recipientPublicKeyBase64, Base64.DEFAULT);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(recipientPublicKeyBytes);
            PublicKey recipientPublicKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
            
            Cipher rsaCipher = Cipher.getInstance(RSA_ALGORITHM);
            rsaCipher.init(Cipher.ENCRYPT_MODE, recipientPublicKey);
            // PKCS1 padding on a 2048-bit key fits at most 245 bytes of input, so the 32-byte AES
            // key fits easily.
            byte[] encryptedSessionKey = rsaCipher.doFinal(sessionKey.getEncoded());
            
            // Sign the encrypted audio with sender's private key
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hash covers the ciphertext, not the plaintext, so the receiver can check it
            // before decrypting anything.
            byte[] hash = digest.digest(encryptedAudio);
            
            Cipher signCipher = Cipher.getInstance(RSA_ALGORITHM);
            // Encrypting the 32-byte hash with the private key forms the signature;
            // decryptAudioData checks it by decrypting with the sender's public key and comparing
            // hashes.
            signCipher.init(Cipher.ENCRYPT_MODE, userKeyPair.getPrivate());
            byte[] signature = signCipher.doFinal(hash);
            
            // The sender's own public key travels in the bundle so the receiver knows which key to
            // verify against.
            return new EncryptedAudioData(encryptedAudio, encryptedSessionKey, iv, signature, getPublicKeyBase64());
            
        } catch (Exception e) {
            Log.e(TAG, "Error encrypting audio file", e);
            return null;
        }
    }
    
    /**
     * Decrypt audio data
     */
    public File decryptAudioData(EncryptedAudioData encryptedData, String outputPath) {
        try {
            // Decrypt session key with our private key
            Cipher rsaCipher = Cipher.getInstance(RSA_ALGORITHM);
            // Only the private key matching the public key used at encryption unwraps the session
            // key; any other key makes doFinal throw, which ends in a null return.
            rsaCipher.init(Cipher.DECRYPT_MODE, userKeyPair.getPrivate());
            byte[] sessionKeyBytes = rsaCipher.doFinal(encryptedData.encryptedSessionKey);
            SecretKey sessionKey = new SecretKeySpec(sessionKeyBytes, "AES");
            
            // Verify signature
            byte[] senderPublicKeyBytes = Base64.decode(encryptedData.senderPublicKeyBase64, Base64.DEFAULT);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(senderPublicKeyBytes);
            PublicKey senderPublicKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
            
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hash is recomputed over the received ciphertext exactly as encryptAudioFile
            // computed it over the sent one.
            byte[] hash = digest.digest(encryptedData.encryptedAudio);
            
            Cipher verifyCipher = Cipher.getInstance(RSA_ALGORITHM);
            verifyCipher.init(Cipher.DECRYPT_MODE, senderPublicKey);
            byte[] decryptedHash = verifyCipher.doFinal(encryptedData.signature);
            
            // Constant-time comparison of the recomputed and decrypted hashes; a mismatch returns
            // before any audio is decrypted or any file is written.
            if (!MessageDigest.isEqual(hash, decryptedHash)) {
                Log.e(TAG, "Signature verification failed!");
                return null;
            }
            
            // Decrypt audio with AES
            Cipher aesCipher = Cipher.getInstance(AES_ALGORITHM);
            aesCipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(encryptedData.iv));
            
            File outputFile = new File(outputPath);
            // Decrypting the whole array before opening the output stream means a padding failure
            // leaves no partial output file behind.
            byte[] decrypted = aesCipher.doFinal(encryptedData.encryptedAudio);
            
            FileOutputStream fos = new FileOutputStream(outputFile);
            try {
                fos.write(decrypted);
            } finally {
                fos.close();
            }
            
            return outputFile;
            
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting audio data", e);
            return null;
        }
    }
    
    /**
     * Check if E2E is enabled in settings
     */
    public boolean isE2EEnabled() {
        // Reads the shared app preferences, not this class's own file, so the switch is
        // independent of the stored keys.
        return context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE)
                .getBoolean("whisper_rsa_enabled", false);
    }
    
    /**
     * Container for encrypted audio data
     */
    public static class EncryptedAudioData {
        public final byte[] encryptedAudio;
        public final byte[] encryptedSessionKey;
        public final byte[] iv;
        public final byte[] signature;
        public final String senderPublicKeyBase64;
        
        public EncryptedAudioData(byte[] encryptedAudio, byte[] encryptedSessionKey, 
                                 byte[] iv, byte[] signature, String senderPublicKeyBase64) {
            // The constructor keeps the references passed in without copying the arrays, so a
            // caller that changes an array afterwards changes the bundle too.
            this.encryptedAudio = encryptedAudio;
            this.encryptedSessionKey = encryptedSessionKey;
            this.iv = iv;
            this.signature = signature;
            this.senderPublicKeyBase64 = senderPublicKeyBase64;
        }
    }
}
