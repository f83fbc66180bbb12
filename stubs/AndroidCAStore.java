/*
 * Stand-in for the device's CA store (KeyStore type "AndroidCAStore"), which Robolectric lacks: a provider
 * whose store holds the CA certificates given to install(). It serves what HttpDnsWebViewClient calls:
 * load, aliases and getCertificate.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class AndroidCAStore extends Provider {

    public static void install(Certificate... cas) {
        Security.removeProvider("AndroidCAStore");
        Security.addProvider(new AndroidCAStore(List.of(cas)));
    }

    private AndroidCAStore(List<Certificate> cas) {
        super("AndroidCAStore", "1.0", "Stand-in for the device's CA store");
        putService(new Service(this, "KeyStore", "AndroidCAStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(cas);
            }
        });
    }

    static class Store extends KeyStoreSpi {
        private final List<Certificate> cas;

        Store(List<Certificate> cas) {
            this.cas = cas;
        }

        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Enumeration<String> engineAliases() {
            List<String> aliases = new java.util.ArrayList<>();
            for (int i = 0; i < cas.size(); i++) {
                // Aliases are only list positions "0", "1" and so on, not the names a device's
                // store uses.
                aliases.add(String.valueOf(i));
            }
            return Collections.enumeration(aliases);
        }
        /**
         * The alias is parsed as a list index, so any alias not produced by engineAliases throws,
         * where KeyStore.getCertificate on a real store gives null for an unknown alias.
         */
        @Override public Certificate engineGetCertificate(String alias) { return cas.get(Integer.parseInt(alias)); }

        /**
         * This member and all below it throw UnsupportedOperationException, unlike the real store,
         * which answers size, entry and alias queries.
         */
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
