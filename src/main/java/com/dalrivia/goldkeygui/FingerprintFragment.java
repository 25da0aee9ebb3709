/*
 * Runs one fingerprint request per view. onViewCreated builds a cipher through getCryptoObject and
 * passes it to FingerprintHelper.startAuth, whose callbacks finish the work and report to the host
 * activity. The cipher encrypts when a PIN was passed and decrypts otherwise. Its AES key sits in
 * the Android keystore under a fixed alias and requires user authentication, so the cipher is only
 * usable in the success callback. GkvFileSystem holds the state shared by both modes: the IV under
 * flag true and the encrypted PIN under flag false.
 */
package com.dalrivia.goldkeygui;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Runs in two modes, chosen by whether encryptPin is set. In enrol mode, a fingerprint encrypts
 * the characters of encryptPin (the PIN) and stores the result. In sign-in mode, a fingerprint
 * decrypts the stored value and returns the PIN.
 */
public class FingerprintFragment extends Fragment {
    private static final String ARG_ENC_PIN = "encryptPin";

    /**
     * Null means sign-in mode; a non-null value is the PIN to enrol.
     */
    private String encryptPin;
    private OnFragmentInteractionListener mListener;
    private FingerprintManager fingerprintManager;
    private FingerprintHelper fingerprintHelper;

    public static FingerprintFragment newInstance(String encryptPin) {
        FingerprintFragment fragment = new FingerprintFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ENC_PIN, encryptPin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            encryptPin = getArguments().getString(ARG_ENC_PIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fingerprint, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fingerprintManager = (FingerprintManager)getContext().
                getSystemService(Context.FINGERPRINT_SERVICE);

        fingerprintHelper = new FingerprintHelper(getContext(), this);
        // Authentication starts as soon as the view exists. If no cipher could be made, startAuth
        // reports failure at once, still inside onViewCreated.
        fingerprintHelper.startAuth(fingerprintManager, getCryptoObject(encryptPin != null));

        TextView cancelLink = view.findViewById(R.id.linkCancelFingerprint);

        if (encryptPin != null) {
            // In enrol mode the link offers to skip rather than cancel.
            cancelLink.setText("Maybe Later");
        }

        cancelLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener == null) {
                    return;
                }
                // Gives the same per-mode result as FingerprintHelper.onFailed: sign-in reports
                // failure, and enrol reports that fingerprint was not enabled.
                if (encryptPin == null) {
                    mListener.onFingerprintFailed();
                } else {
                    mListener.onFingerprintEnabled(false);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        try {
            if (fingerprintHelper != null) {
                // Cancelling the signal ends the pending request. mListener is already null, so
                // the helper's callbacks report nothing afterwards.
                fingerprintHelper.cancellationSignal.cancel();
            }
        } catch ( Exception e) {
            Log.d("goldkeygui", "Fingerprint cancel failed");
        }
    }

    /**
     * Returns true only when both system services exist, the lock screen is secure, the
     * fingerprint permission is granted and at least one fingerprint is enrolled. Any exception
     * yields false.
     */
    public static boolean isFingerprintSupported(FragmentActivity activity) {
        try {
            KeyguardManager keyguardManager = (KeyguardManager)
                    activity.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager)
                    activity.getSystemService(Context.FINGERPRINT_SERVICE);

            if (fingerprintManager == null || keyguardManager == null) {
                return false;
            }
            if (!keyguardManager.isKeyguardSecure()) {
                return false;
            }
            int permCheck = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.USE_FINGERPRINT);
            if (permCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;

    }

    /**
     * Returns the wrapped cipher, or null on any failure. The AES/CBC/PKCS7 key is created the
     * first time and reused after that. With isCreate true, the encrypt cipher picks a fresh IV,
     * which is saved. Otherwise the saved IV is loaded for decryption, and it must be the IV used
     * at enrol or the PIN will not decrypt.
     */
    protected static FingerprintManager.CryptoObject getCryptoObject(boolean isCreate) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded before use; it takes null because there is no
            // file or password.
            keyStore.load(null);

            String keyAlias = "soft-token-fingerprint";
            if (!keyStore.containsAlias(keyAlias)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
                if (!keyStore.containsAlias(keyAlias)) {
                    return null;
                }
            }

            SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
            Cipher cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            byte[] ivSpec;
            if (isCreate) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // The IV is kept because CBC decryption needs the exact IV used to encrypt.
                ivSpec = cipher.getParameters().
                        getParameterSpec(IvParameterSpec.class).getIV();
                GkvFileSystem.sharedInstance(null).setFingerprintPin(ivSpec, true);
            } else {
                ivSpec = GkvFileSystem.sharedInstance(null).getFingerprintPin(true);
                cipher.init(Cipher.DECRYPT_MODE, key,
                        new IvParameterSpec(ivSpec));
            }
            return new FingerprintManager.CryptoObject(cipher);
        } catch (Exception e) {
            // Any failure clears both the stored IV (flag true) and the encrypted PIN (flag false)
            // before returning null.
            GkvFileSystem fs = GkvFileSystem.sharedInstance(null);
            fs.setFingerprintPin(null, true);
            fs.setFingerprintPin(null, false);
            return null;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFingerprintSignIn(String pin);
        void onFingerprintFailed();
        void onFingerprintEnabled(boolean enabled);
    }

    /**
     * Holds the cancellation signal for the one request it starts and maps each outcome back to
     * the fragment's listener.
     */
    class FingerprintHelper extends FingerprintManager.AuthenticationCallback {
        private Context appContext;
        private FingerprintFragment fragment;
        private CancellationSignal cancellationSignal;

        private FingerprintHelper(Context appContext, FingerprintFragment fragment) {
            this.appContext = appContext;
            this.fragment = fragment;
        }

        /**
         * The single per-mode failure report. It does nothing once the fragment is detached.
         */
        private void onFailed() {
            if (fragment.mListener == null) {
                return;
            }
            if (fragment.encryptPin == null) {
                fragment.mListener.onFingerprintFailed();
            } else {
                fragment.mListener.onFingerprintEnabled(false);
            }
        }

        private void startAuth(FingerprintManager fm, FingerprintManager.CryptoObject co) {
            try {
                // Created before any early return, so onDetach has a signal to cancel even when no
                // request was made.
                cancellationSignal = new CancellationSignal();
                if (co == null) {
                    onFailed();
                    return;
                }
                int permCheck = ActivityCompat.checkSelfPermission(appContext,
                        Manifest.permission.USE_FINGERPRINT);
                // Without the permission no request is made, and failure is reported instead.
                if (permCheck == PackageManager.PERMISSION_GRANTED) {
                    fm.authenticate(co, cancellationSignal, 0, this, null);
                } else {
                    onFailed();
                }
            } catch (Exception e) {
                onFailed();
            }
        }


        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // An error ends this request, so after logging the system's text it is reported as a
            // failure.
            Log.w("goldkeygui", "Fingerprint onAuthenticationError " + errString);
            onFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Help and rejected-finger events only show a toast, and the request keeps listening
            // for another try.
            Toast.makeText(appContext, helpString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAuthenticationFailed() {
            Toast.makeText(appContext, "Please try again.", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // After detach the result is dropped, and nothing is stored or sent.
            if (fragment.mListener == null) {
                return;
            }
            try {
                FingerprintManager.CryptoObject co = result.getCryptoObject();

                // Enrol stores the ciphertext under flag false. Sign-in decrypts that ciphertext,
                // giving back the same PIN that was enrolled.
                if (fragment.encryptPin != null) {
                    // Encrypted in one doFinal call. PKCS7 pads to whole 16-byte blocks, so a
                    // 4-digit PIN becomes 16 bytes of ciphertext.
                    byte[] pin = fragment.encryptPin.getBytes("UTF-8");
                    byte[] encPin = co.getCipher().doFinal(pin);
                    GkvFileSystem.sharedInstance(null).setFingerprintPin(encPin, false);
                    fragment.mListener.onFingerprintEnabled(true);
                } else {
                    byte[] encPin = GkvFileSystem.sharedInstance(null).getFingerprintPin(false);
                    // The cipher was initialised with the stored IV. The plain bytes are read back
                    // with UTF-8, the same encoding used at enrol.
                    byte[] pin = co.getCipher().doFinal(encPin);
                    fragment.mListener.onFingerprintSignIn(new String(pin, "UTF-8"));
                }
            } catch (Exception e) {
                // Any exception here, such as a cipher error, is reported as a failure.
                onFailed();
            }
        }
    }
}
