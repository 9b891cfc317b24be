/*
 * Keeps a PIN-locked encrypted store in app-private storage. config.json holds a salt and the
 * master key wrapped with AES-GCM under a PBKDF2 key made from the PIN, and can hold a second copy
 * wrapped by an Android Keystore key that needs user authentication. After crea, obre or obreBio,
 * the master key stays in memory, and HMAC-derived subkeys ("index", "enc", "mac") encrypt the
 * JSON index and every file container. Each container is a 16-byte IV, then AES-CTR ciphertext,
 * then a 32-byte HMAC tag over IV and ciphertext. Index and file methods need the store open;
 * tanca wipes the key and the view cache.
 */
package cat.xoriguer.arxius;

/**
 * Caixa Forta: guarda xifrada i privada d'Arxius. El PIN deriva una clau per
 * PBKDF2 que descifra la clau mestra (AES-GCM); tota la resta (l'índex i cada
 * arxiu) s'hi deriva, amb separació de dominis per etiqueta. Es guarden als
 * directoris interns: res no és visible fora de l'app.
 * <p>
 * Els arxius (grans) no es carreguen mai a la memòria: es xifren en flux en
 * AES-CTR i, a part, un HMAC-SHA256 hi encolça tota la capçalera i el
 * xifratge, de manera que una alteració del contenidor es detecta sempre.
 */
final class Caixa {

    /**
     * dir holds config.json, index.xc and the .xc containers; cau holds decrypted copies that
     * vista makes for viewing.
     */
    Caixa(android.content.Context context) {
        this.dir = new java.io.File(context.getFilesDir(), "caixa");
        this.cau = new java.io.File(context.getCacheDir(), "caixa-vista");
    }

    /**
     * Alias under which xifradorBio creates and looks up the fingerprint key, and which treuBio
     * deletes.
     */
    static final String ALIES_BIO = "xarxius_caixa_bio";
    /**
     * The iteration count is not stored in config.json, so changing it would stop existing PINs
     * from unwrapping the master key.
     */
    private static final int ITER = 120_000;

    private final java.io.File dir;
    private final java.io.File cau;
    private final java.security.SecureRandom rnd = new java.security.SecureRandom();
    /**
     * 32-byte master key, null while closed; oberta() tests exactly this.
     */
    private byte[] mestra;
    /**
     * Decrypted index mapping each container id to its metadata object.
     */
    private org.json.JSONObject index;

    /**
     * Configured means config.json exists, which crea writes.
     */
    boolean configurada() { return new java.io.File(dir, "config.json").exists(); }
    boolean oberta() { return mestra != null; }

    /**
     * Throws if config.json is missing or not valid JSON.
     */
    org.json.JSONObject config() throws Exception {
        return new org.json.JSONObject(new String(
                llegeix(new java.io.File(dir, "config.json")), java.nio.charset.StandardCharsets.UTF_8));
    }

    private void desaConfig(org.json.JSONObject c) throws java.io.IOException {
        escriuAtomic(new java.io.File(dir, "config.json"),
                c.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Fingerprint unlock counts as set up when config has a "bio" entry; any read or parse error
     * reports false.
     */
    boolean empremta() {
        try { return configurada() && config().has("bio"); } catch (Exception e) { return false; }
    }

    /** Deriva la clau de PIN per PBKDF2-HMAC-SHA256. */
    private byte[] clauPin(String pin, byte[] sal) throws Exception {
        // The 256-bit output is used directly as an AES-256 key; the same PIN and salt rebuild the
        // same key, which is how obre recovers it from the stored salt.
        return javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new javax.crypto.spec.PBEKeySpec(pin.toCharArray(), sal, ITER, 256))
                .getEncoded();
    }

    /**
     * 128-bit tag: on decrypt, a wrong key or altered bytes raise AEADBadTagException, which obre
     * uses to detect a wrong PIN.
     */
    private byte[] gcm(boolean xifra, byte[] clau, byte[] iv, byte[] dades) throws Exception {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        c.init(xifra ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                new javax.crypto.spec.SecretKeySpec(clau, "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, iv));
        return c.doFinal(dades);
    }

    /** Embolcalla: base64(iv(12) + AES-GCM). */
    private String embolcalla(byte[] clau, byte[] clar) throws Exception {
        // A fresh IV per call means the same data never wraps to the same string; wrapping the
        // 32-byte master gives 12 + 32 + 16 tag = 60 bytes, 80 base64 characters.
        byte[] iv = new byte[12];
        rnd.nextBytes(iv);
        byte[] ct = gcm(true, clau, iv, clar);
        byte[] codi = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, codi, 0, iv.length);
        System.arraycopy(ct, 0, codi, iv.length, ct.length);
        return android.util.Base64.encodeToString(codi, android.util.Base64.NO_WRAP);
    }

    private byte[] desembolcalla(byte[] clau, String b64) throws Exception {
        byte[] codi = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
        // Splits the layout embolcalla builds: 12 IV bytes, then ciphertext with its 16-byte tag.
        byte[] iv = java.util.Arrays.copyOfRange(codi, 0, 12);
        return gcm(false, clau, iv, java.util.Arrays.copyOfRange(codi, 12, codi.length));
    }

    /** Clau derivada d'un domini (etiqueta) a partir de la mestra. */
    private byte[] deriva(String etiqueta) throws Exception {
        // Each label yields its own 32-byte key from the master; needs mestra set, so only works
        // while open.
        javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA256");
        hmac.init(new javax.crypto.spec.SecretKeySpec(mestra, "HmacSHA256"));
        return hmac.doFinal(etiqueta.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Crea la caixa amb un PIN nou (primera vegada). */
    void crea(String pin) throws Exception {
        dir.mkdirs();
        // The master key is generated only here; canviaPin rewraps this same key, so the index and
        // containers stay readable after a PIN change.
        mestra = new byte[32];
        rnd.nextBytes(mestra);
        byte[] sal = new byte[16];
        rnd.nextBytes(sal);
        org.json.JSONObject c = new org.json.JSONObject();
        // "v" records format version 1.
        c.put("v", 1);
        c.put("sal", android.util.Base64.encodeToString(sal, android.util.Base64.NO_WRAP));
        c.put("pin", embolcalla(clauPin(pin, sal), mestra));
        desaConfig(c);
        // An empty index is written at once, encrypted under the new master key.
        index = new org.json.JSONObject();
        desaIndex();
    }

    /** Obre amb un PIN. Retorna cert o false si és incorrecte. */
    boolean obre(String pin) throws Exception {
        // Only a tag failure means a wrong PIN and returns false; a missing config or bad base64
        // propagates as an exception.
        org.json.JSONObject c = config();
        byte[] sal = android.util.Base64.decode(c.getString("sal"), android.util.Base64.NO_WRAP);
        try {
            mestra = desembolcalla(clauPin(pin, sal), c.getString("pin"));
        } catch (javax.crypto.AEADBadTagException e) {
            return false;
        }
        // The index can only be loaded after the master key, since its key derives from it.
        carregaIndex();
        return true;
    }

    /** Canvia el PIN (cal haver obert amb l'antic). */
    void canviaPin(String pinNou) throws Exception {
        // Needs the store open, as it rewraps mestra; a new salt replaces the old one, and any
        // "bio" entry stays valid because it wraps the master key itself.
        org.json.JSONObject c = config();
        byte[] sal = new byte[16];
        rnd.nextBytes(sal);
        c.put("sal", android.util.Base64.encodeToString(sal, android.util.Base64.NO_WRAP));
        c.put("pin", embolcalla(clauPin(pinNou, sal), mestra));
        desaConfig(c);
    }

    void tanca() {
        // Zeroes the key bytes before dropping the reference.
        if (mestra != null) java.util.Arrays.fill(mestra, (byte) 0);
        mestra = null;
        index = null;
        esborraCau();
    }

    /** Buida la memòria cau de visualització (arxius ja desxifrats). */
    void esborraCau() {
        // Walks one level: each child is an id folder holding the decrypted file; files go first
        // because File.delete cannot remove a non-empty folder. listFiles is null when cau does
        // not exist.
        java.io.File[] fills = cau.listFiles();
        if (fills != null) for (java.io.File f : fills) {
            // vista() desa cada arxiu dins d'un subdirectori per id
            java.io.File[] dins = f.listFiles();
            if (dins != null) for (java.io.File g : dins) g.delete();
            f.delete();
        }
    }

    // ---- Empremta digital (clau del Keystore protegida per l'usuari) ----

    /** Xifrador o desxifrador de la mestra. */
    javax.crypto.Cipher xifradorBio(boolean enrolar) throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded before use, even with no input stream.
        ks.load(null);
        // Enrolling generates a new key under the alias, needing user authentication and
        // invalidated when new biometrics are enrolled; the provider picks the IV, which desaBio
        // reads through getIV.
        if (enrolar) {
            javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator.getInstance(
                    "AES", "AndroidKeyStore");
            kg.init(new android.security.keystore.KeyGenParameterSpec.Builder(ALIES_BIO,
                    android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
                            | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
            javax.crypto.SecretKey k = kg.generateKey();
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, k);
            return c;
        } else {
            // Decryption reuses the IV saved in config bio.iv; the cipher must be authorised by
            // the user before obreBio calls doFinal on it.
            java.security.Key k = ks.getKey(ALIES_BIO, null);
            byte[] iv = android.util.Base64.decode(
                    config().getJSONObject("bio").getString("iv"), android.util.Base64.NO_WRAP);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, k,
                    new javax.crypto.spec.GCMParameterSpec(128, iv));
            return c;
        }
    }

    /** Xifra la mestra amb el xifrador autoritzat per empremta. */
    void desaBio(javax.crypto.Cipher c) throws Exception {
        // Expects the cipher from xifradorBio(true) after authentication, and an open store.
        byte[] ct = c.doFinal(mestra);
        org.json.JSONObject bio = new org.json.JSONObject();
        bio.put("iv", android.util.Base64.encodeToString(c.getIV(), android.util.Base64.NO_WRAP));
        bio.put("ct", android.util.Base64.encodeToString(ct, android.util.Base64.NO_WRAP));
        org.json.JSONObject cfg = config();
        cfg.put("bio", bio);
        desaConfig(cfg);
    }

    /** Obre la caixa amb el desxifrador autoritzat per empremta. */
    void obreBio(javax.crypto.Cipher c) throws Exception {
        byte[] ct = android.util.Base64.decode(
                config().getJSONObject("bio").getString("ct"), android.util.Base64.NO_WRAP);
        // A tag failure here throws and leaves mestra unchanged.
        mestra = c.doFinal(ct);
        carregaIndex();
    }

    void treuBio() throws Exception {
        org.json.JSONObject cfg = config();
        // The config entry is removed first; Keystore errors are ignored, so empremta() reports
        // false even if the key remains.
        cfg.remove("bio");
        desaConfig(cfg);
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(ALIES_BIO);
        } catch (Exception ignorat) {
        }
    }

    // ---- Índex ----

    private void carregaIndex() throws Exception {
        java.io.File f = new java.io.File(dir, "index.xc");
        // A missing index file reads as an empty index.
        if (!f.exists()) { index = new org.json.JSONObject(); return; }
        // index.xc stores the base64 text from embolcalla, keyed by the "index" subkey.
        byte[] codi = desembolcalla(deriva("index"), new String(
                llegeix(f), java.nio.charset.StandardCharsets.UTF_8));
        index = new org.json.JSONObject(new String(codi, java.nio.charset.StandardCharsets.UTF_8));
    }

    private void desaIndex() throws Exception {
        // Every change re-encrypts the whole index and rewrites it through escriuAtomic.
        escriuAtomic(new java.io.File(dir, "index.xc"),
                embolcalla(deriva("index"), index.toString().getBytes(
                        java.nio.charset.StandardCharsets.UTF_8)).getBytes(
                        java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Returns the live in-memory object, null while closed.
     */
    org.json.JSONObject index() { return index; }

    /** Progrés i cancel·lació d'operacions en flux (Caixa). */
    interface Progres { void p(long bytes); boolean cancelat(); }

    /** Xifra un arxiu d'entrada cap a la caixa. Retorna l'id o null si s'ha cancel·lat. */
    String afegeix(java.io.File origen, Progres pr) throws Exception {
        // 32 hex characters; the container is named id.xc.
        String id = java.util.UUID.randomUUID().toString().replace("-", "");
        java.io.File dest = new java.io.File(dir, id + ".xc");
        // Random 16-byte IV, used as the initial CTR counter block.
        byte[] iv = new byte[16];
        rnd.nextBytes(iv);

        javax.crypto.Cipher ctr = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(javax.crypto.Cipher.ENCRYPT_MODE,
                new javax.crypto.spec.SecretKeySpec(deriva("enc"), "AES"),
                new javax.crypto.spec.IvParameterSpec(iv));
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(deriva("mac"), "HmacSHA256"));
        // The MAC covers the IV and then each ciphertext chunk in file order, exactly the bytes
        // desxifra hashes: the whole file minus its last 32 bytes.
        mac.update(iv);

        // 256 KiB chunks keep memory flat whatever the file size.
        byte[] buf = new byte[256 * 1024];
        try (java.io.InputStream in = new java.io.BufferedInputStream(
                new java.io.FileInputStream(origen));
             java.io.OutputStream out = new java.io.BufferedOutputStream(
                     new java.io.FileOutputStream(dest))) {
            out.write(iv);
            int n;
            while ((n = in.read(buf)) > 0) {
                // On cancel the stream is still finished and closed, then the partial file is
                // deleted below.
                if (pr.cancelat()) break;
                byte[] xifrat = ctr.update(buf, 0, n);
                if (xifrat != null) { out.write(xifrat); mac.update(xifrat); }
                pr.p(n);
            }
            byte[] ultim = ctr.doFinal();
            if (ultim != null && ultim.length > 0) { out.write(ultim); mac.update(ultim); }
            // Layout is 16 + n + 32 bytes; a 1000-byte original gives a 1048-byte container.
            out.write(mac.doFinal());
        }
        // A cancelled add removes the container and leaves the index untouched.
        if (pr.cancelat()) { dest.delete(); return null; }

        org.json.JSONObject meta = new org.json.JSONObject();
        // vista uses "nom" as the file name of the decrypted copy.
        meta.put("nom", origen.getName());
        meta.put("mida", origen.length());
        meta.put("mod", origen.lastModified());
        meta.put("orig", origen.getParent());
        meta.put("t", System.currentTimeMillis());
        index.put(id, meta);
        // The index records the id only after the container is fully written.
        desaIndex();
        return id;
    }

    /** Desxifra l'arxiu `id` a `sortida` (verificant el HMAC ABANS de res). */
    void desxifra(String id, java.io.File sortida, Progres pr) throws Exception {
        java.io.File origen = new java.io.File(dir, id + ".xc");
        long mida = origen.length();
        // 48 = 16-byte IV + 32-byte tag, the size of an empty original; anything shorter cannot be
        // a container.
        if (mida < 48) throw new java.io.IOException("Malmès");

        // Verificació del HMAC de tot el fitxer abans de desxifrar res.
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(deriva("mac"), "HmacSHA256"));
        byte[] tag = new byte[32];
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(origen, "r")) {
            // The tag is the last 32 bytes.
            raf.seek(mida - 32);
            raf.readFully(tag);
        }
        try (java.io.InputStream in = new java.io.BufferedInputStream(
                new java.io.FileInputStream(origen))) {
            long restants = mida - 32;
            byte[] buf = new byte[256 * 1024];
            while (restants > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, restants));
                if (n < 0) break;
                mac.update(buf, 0, n);
                restants -= n;
            }
        }
        // Constant-time comparison; on a mismatch it throws before sortida is opened, so no
        // plaintext is written.
        if (!java.security.MessageDigest.isEqual(mac.doFinal(), tag))
            throw new java.io.IOException("L'arxiu xifrat està malmès");

        try (java.io.InputStream in = new java.io.BufferedInputStream(
                     new java.io.FileInputStream(origen));
             java.io.OutputStream out = new java.io.BufferedOutputStream(
                     new java.io.FileOutputStream(sortida))) {
            // The IV is read again on this second pass, looping because read may return fewer
            // bytes.
            byte[] iv = new byte[16];
            int llegits = 0;
            while (llegits < 16) {
                int n = in.read(iv, llegits, 16 - llegits);
                if (n < 0) throw new java.io.IOException("Malmès");
                llegits += n;
            }
            javax.crypto.Cipher ctr = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
            ctr.init(javax.crypto.Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(deriva("enc"), "AES"),
                    new javax.crypto.spec.IvParameterSpec(iv));
            // Ciphertext length is the size minus IV and tag, so the tag bytes are never fed to
            // the cipher.
            long restants = mida - 48;
            byte[] buf = new byte[256 * 1024];
            while (restants > 0) {
                if (pr.cancelat()) break;
                int n = in.read(buf, 0, (int) Math.min(buf.length, restants));
                if (n < 0) break;
                byte[] clar = ctr.update(buf, 0, n);
                if (clar != null) out.write(clar);
                restants -= n;
                pr.p(n);
            }
            byte[] ultim = ctr.doFinal();
            if (ultim != null) out.write(ultim);
        }
        // A cancelled decrypt removes the partial output once the stream is closed.
        if (pr.cancelat()) sortida.delete();
    }

    /** Desxifra a la cau i retorna l'arxiu perquè es pugui obrir. */
    java.io.File vista(String id) throws Exception {
        cau.mkdirs();
        // Throws JSONException if id is not in the index.
        org.json.JSONObject meta = index.getJSONObject(id);
        java.io.File carpeta = new java.io.File(cau, id);
        carpeta.mkdirs();
        // One folder per id keeps equal file names from different entries apart.
        java.io.File dst = new java.io.File(carpeta, meta.getString("nom"));
        // An existing copy is reused until esborraCau or tanca clears the cache.
        if (!dst.exists()) desxifra(id, dst, new Progres() {
            // Una obertura no es pot cancel·lar
            public boolean cancelat() { return false; }
            public void p(long bytes) { /* una obertura no mostra barra */ }
        });
        return dst;
    }

    /** Esborra el contenidor de l'arxiu i la seva entrada de l'índex. */
    void esborra(String id) throws Exception {
        // The delete result is not checked; the index entry is removed either way.
        new java.io.File(dir, id + ".xc").delete();
        index.remove(id);
        desaIndex();
    }

    private static byte[] llegeix(java.io.File f) throws java.io.IOException {
        // Reads the whole file into memory; used only for config.json and index.xc. Stops at end
        // of stream, leaving any unread tail as zeros.
        byte[] b = new byte[(int) f.length()];
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            int llegits = 0;
            while (llegits < b.length) {
                int n = in.read(b, llegits, b.length - llegits);
                if (n < 0) break;
                llegits += n;
            }
        }
        return b;
    }

    private static void escriuAtomic(java.io.File dst, byte[] dades) throws java.io.IOException {
        // Writes a .tmp sibling and renames it over the target; if the rename fails, the target is
        // deleted and the rename retried, and a second failure throws.
        java.io.File tmp = new java.io.File(dst.getParentFile(), dst.getName() + ".tmp");
        try (java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
            out.write(dades);
        }
        if (!tmp.renameTo(dst)) {
            dst.delete();
            if (!tmp.renameTo(dst)) throw new java.io.IOException("No s'ha pogut desar");
        }
    }
}
