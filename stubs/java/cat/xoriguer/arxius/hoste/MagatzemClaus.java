// Substitut del magatzem de claus d'Android ("AndroidKeyStore"), només sota Robolectric (l'inici
// i les proves): les claus viuen a la memòria i no se'n pot treure el secret, com al telèfon.
package cat.xoriguer.arxius.hoste;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MagatzemClaus extends Provider {

    /** Les entrades, per àlies: compartides per tots els magatzems d'aquest carregador. */
    private static final Map<String, Clau> CLAUS = new ConcurrentHashMap<>();

    public MagatzemClaus() {
        super("AndroidKeyStore", "1.0", "Magatzem de claus en memòria per a Robolectric");
        put("KeyStore.AndroidKeyStore", Magatzem.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
        put("Cipher.AES/GCM/NoPadding", Xifrador.class.getName());
    }

    /** L'instal·la un cop; si n'hi ha un d'un altre sandbox (altre carregador), el canvia. */
    public static void instala() {
        synchronized (Security.class) {
            Provider p = Security.getProvider("AndroidKeyStore");
            if (p != null && p.getClass() == MagatzemClaus.class) return;
            if (p != null) Security.removeProvider("AndroidKeyStore");
            // Davant de BC: el Cipher de BC peta (NPE) amb claus sense codificació i el JCA
            // llançaria aquell error, el primer, en lloc del nostre KeyPermanentlyInvalidated.
            Provider[] ps = Security.getProviders();
            int lloc = ps.length + 1;
            for (int i = 0; i < ps.length; i++) if (ps[i].getName().equals("BC")) lloc = i + 1;
            Security.insertProviderAt(new MagatzemClaus(), lloc);
        }
    }

    /** Com si s'hi hagués afegit una empremta nova: la clau ja no es pot fer servir. */
    public static void invalida(String alies) {
        Clau c = CLAUS.get(alies);
        if (c != null) c.invalidada = true;
    }

    /** Clau del magatzem: el secret no en surt mai (getEncoded torna null). */
    private static final class Clau implements SecretKey {
        final byte[] secret;
        volatile boolean invalidada;

        Clau(byte[] secret) { this.secret = secret; }

        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Magatzem extends KeyStoreSpi {
        @Override public Key engineGetKey(String alies, char[] c) { return CLAUS.get(alies); }
        @Override public Certificate[] engineGetCertificateChain(String alies) { return null; }
        @Override public Certificate engineGetCertificate(String alies) { return null; }
        @Override public Date engineGetCreationDate(String alies) { return null; }
        // Només hi entren claus del Generador: la resta no cal
        @Override public void engineSetKeyEntry(String a, Key k, char[] c, Certificate[] x) {
            // Importing a key always throws here, whereas Android's keystore accepts keys imported
            // with setEntry or setKeyEntry, so only keys made by the Generador can enter.
            no();
        }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] x) { no(); }
        @Override public void engineSetCertificateEntry(String a, Certificate x) { no(); }
        @Override public void engineDeleteEntry(String alies) { CLAUS.remove(alies); }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(CLAUS.keySet());
        }
        @Override public boolean engineContainsAlias(String a) { return CLAUS.containsKey(a); }
        @Override public int engineSize() { return CLAUS.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return CLAUS.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String alies) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(java.io.OutputStream s, char[] c) { no(); }
        /**
         * The stream and password are ignored, whereas Android's keystore throws
         * IllegalArgumentException on load if either is not null.
         */
        @Override public void engineLoad(java.io.InputStream s, char[] c) { }
        private static void no() { throw new UnsupportedOperationException(); }
    }

    public static final class Generador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom rnd = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            if (!(p instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("Cal un KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) p;
            if (r != null) rnd = r;
        }
        @Override protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("Cal un KeyGenParameterSpec");
        }
        @Override protected void engineInit(int mida, SecureRandom r) { engineInit(r); }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Generador sense inicialitzar");
            // With no key size in the spec this stub makes a 256-bit key, while Android's keystore
            // uses 128 bits for AES.
            byte[] secret = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            rnd.nextBytes(secret);
            Clau c = new Clau(secret);
            CLAUS.put(spec.getKeystoreAlias(), c);
            return c;
        }
    }

    /** AES-GCM amb una clau del magatzem: SunJCE fa el càlcul amb el secret. */
    public static final class Xifrador extends CipherSpi {
        private final Cipher x;

        public Xifrador() throws Exception {
            x = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        }

        @Override protected void engineInit(int m, Key k, AlgorithmParameterSpec p, SecureRandom r)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(k instanceof Clau)) throw new InvalidKeyException("No és una clau del magatzem");
            Clau c = (Clau) k;
            // Only invalidation is checked, and the purposes, block modes and user-authentication
            // rules in the KeyGenParameterSpec are never enforced, whereas Android's keystore
            // refuses operations the key was not generated for.
            if (c.invalidada) throw new KeyPermanentlyInvalidatedException();
            if (p == null && m != Cipher.ENCRYPT_MODE)
                throw new InvalidAlgorithmParameterException("Cal l'IV per desxifrar");
            // Com al telèfon: en xifrar, l'IV el tria el magatzem i no el qui crida
            if (p != null && m == Cipher.ENCRYPT_MODE)
                throw new InvalidAlgorithmParameterException("L'IV el tria el magatzem");
            if (p == null) {
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                p = new GCMParameterSpec(128, iv);
            }
            x.init(m, new SecretKeySpec(c.secret, "AES"), p, r);
        }
        @Override protected void engineInit(int m, Key k, SecureRandom r)
                throws InvalidKeyException {
            try {
                engineInit(m, k, (AlgorithmParameterSpec) null, r);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
        }
        @Override protected void engineInit(int m, Key k, AlgorithmParameters p, SecureRandom r)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            // AlgorithmParameters are always refused here, while Android's keystore GCM cipher
            // accepts them and reads the GCM spec out of them.
            throw new InvalidAlgorithmParameterException("Passeu un GCMParameterSpec");
        }

        @Override protected void engineSetMode(String m) { }
        @Override protected void engineSetPadding(String p) { }
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int n) { return x.getOutputSize(n); }
        @Override protected byte[] engineGetIV() { return x.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return x.getParameters(); }
        @Override protected byte[] engineUpdate(byte[] b, int o, int n) {
            return x.update(b, o, n);
        }
        @Override protected int engineUpdate(byte[] b, int o, int n, byte[] sort, int so)
                throws ShortBufferException {
            return x.update(b, o, n, sort, so);
        }
        @Override protected byte[] engineDoFinal(byte[] b, int o, int n)
                throws IllegalBlockSizeException, BadPaddingException {
            return x.doFinal(b, o, n);
        }
        @Override protected int engineDoFinal(byte[] b, int o, int n, byte[] sort, int so)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return x.doFinal(b, o, n, sort, so);
        }
    }
}
