/*
 * Builds a TrueVFS archive detector that treats files with the dat extension as ZIP archives
 * encrypted with RAES, using one fixed password. The driver hands every archive the same
 * parameters object. That object returns copies of the password and fixes the AES key strength at
 * 128 bits.
 */
package com.alnoro.xjet.util;

import java.io.File;

import net.java.truecommons.key.spec.common.AesKeyStrength;
import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.driver.zip.raes.SafeZipRaesDriver;
import net.java.truevfs.driver.zip.raes.crypto.RaesKeyException;
import net.java.truevfs.driver.zip.raes.crypto.RaesParameters;
import net.java.truevfs.driver.zip.raes.crypto.Type0RaesParameters;
import net.java.truevfs.kernel.spec.FsController;
import net.java.truevfs.kernel.spec.FsModel;

public class XJetArchiveDetectorProvider {
    public static TArchiveDetector getAddonArchiveDetector(File licenseFile, String password) {
        // Files ending in .dat that are reached through TFile with this detector are opened as
        // encrypted archives.
        return new TArchiveDetector("dat", new XJetZipRaesDriver(password));
    }

    /** The driver for Zip archive files using RAES Encryption. */
    private static final class XJetZipRaesDriver extends SafeZipRaesDriver {

        final RaesParameters param;

        XJetZipRaesDriver(String password) {
            param = new CustomRaesParameters(password.toCharArray());
        }

        @Override
        protected final RaesParameters raesParameters(final FsModel model) {
            // The same parameters serve every archive model, so all archives share one password.
            return param;
        }

        @Override
        public final FsController decorate(final FsController controller) {
            // Returns the controller unchanged, adding no decoration around it.
            return controller;
        }
    } // class XJetZipRaesDriver

    /** Trivial RAES parameters with a fixed password and key strength. */
    private static final class CustomRaesParameters implements Type0RaesParameters {

        final char[] password;

        CustomRaesParameters(final char[] password) {
            // Cloned so that later changes to the caller's array do not alter the stored password;
            // the getters hand out clones for the same reason.
            this.password = password.clone();
        }

        @Override
        public char[] getPasswordForWriting() throws RaesKeyException {
            return password.clone();
        }

        @Override
        public char[] getPasswordForReading(final boolean invalid)
                throws RaesKeyException {
            if (invalid) {
                // A password that has already been rejected fails at once rather than being
                // offered again.
                throw new RaesKeyException("Invalid password!");
            } else {
                return password.clone();
            }
        }

        @Override
        public AesKeyStrength getKeyStrength() throws RaesKeyException {
            return AesKeyStrength.BITS_128;
        }

        @Override
        public void setKeyStrength(final AesKeyStrength strength)
                throws RaesKeyException {
            // Key strength stays at 128 bits; the argument is only checked by an assertion when
            // assertions are enabled.
            assert AesKeyStrength.BITS_128 == strength;
        }
    } // CustomRaesParameters
}
