/*
 * Serves two roles, selected by the mode given at construction. As a long-click listener for the
 * floating menu's app grids, it starts a drag carrying the app's package name and an
 * AppLaunchState. That state's flag marks whether the drag came from favorites (mode 0), and
 * AppDragListener reads it on drop. As a key parser, parseKeyParameters turns serialized proto key
 * data into a typed key: modes 7, 11, 15, 19 and 23 select AES-EAX, AES-GCM, AES-GCM-SIV,
 * ChaCha20-Poly1305 and XChaCha20-Poly1305, and any other mode selects AES-CMAC. Each parse checks
 * the type URL, decodes the proto, requires version 0, validates sizes and maps the output prefix
 * type to a variant before building the key.
 */
package app.media;

import aead.XChaChaSerialization;

import android.content.ClipData;
import android.view.View;

import app.lorbeto.PermissionHelper;
import app.exec.ClickDispatcher;
import app.ui.LyricCache;

import cn.velmetra.managers.AppLaunchManager;
import cn.velmetra.service.FloatingBallService;
import cn.velmetra.view.AppListAdapter;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

import keyproto.ChaChaKeyProto;
import keyproto.OutputPrefixTypeProto;
import keyproto.XChaChaKeyProto;

import app.logging.LogHelper;

import lyrics.LyricHit;

public final class AppItemLongClickListener implements AppListAdapter.OnItemLongClickListener, registry.KeyParserEntry,
        serialization.KeyParserFunction, serialization.ParametersParserFunction {
    /**
     * Fixed at construction and drives both the key type parsed and the long-click behavior.
     * MenuInflationCallback passes 0 for the favorites grid and 1 for the other grid.
     */
    public final int mode;

    @Override
    public final keys.ParsedKey parseKeyParameters(serialization.SerializedData data) throws GeneralSecurityException {
        // Every branch copies the key bytes under this same access token.
        keys.SecretAccess access = keys.SecretAccess.TOKEN;
        // Only the AES-EAX and AES-GCM branches read this, and both fix the tag at 16 bytes.
        Integer tagSize = 16;
        // The mode picks the key type; every other mode parses AES-CMAC keys.
        switch (this.mode) {
            case 7:
                serialization.ProtoKeyData eaxData = (serialization.ProtoKeyData) data;
                serialization.ParserHandle eaxHandle = aead.AesEaxSerialization.handle;
                if (!eaxData.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesEaxKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters");
                }
                try {
                    keyproto.AesEaxKeyProto eaxKey = keyproto.AesEaxKeyProto.parseFrom(eaxData.value, com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry());
                    // Any proto version other than 0 is rejected before any size is examined;
                    // every branch performs the same check.
                    if (eaxKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    androidx.emoji2.text.AesParametersBuilder eaxBuilder = new androidx.emoji2.text.AesParametersBuilder(9);
                    int eaxKeySize = eaxKey.getKeyValue().size();
                    // A 20-byte key, for example, fails here with
                    // InvalidAlgorithmParameterException. It is a GeneralSecurityException
                    // subclass, so it passes the catch below unchanged.
                    if (eaxKeySize != 16 && eaxKeySize != 24 && eaxKeySize != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(eaxKeySize)));
                    }
                    eaxBuilder.keySizeBytes = eaxKeySize;
                    int ivSize = eaxKey.getParams().getIvSize();
                    // Unlike AES-GCM, the IV size comes from the key's params and may be 12 or 16
                    // bytes.
                    if (ivSize != 12 && ivSize != 16) {
                        throw new GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", Integer.valueOf(ivSize)));
                    }
                    eaxBuilder.ivSizeBytes = ivSize;
                    eaxBuilder.tagSizeBytes = tagSize;
                    OutputPrefixTypeProto eaxPrefixType = eaxData.outputPrefixType;
                    int eaxOrdinal = eaxPrefixType.ordinal();
                    // This ordinal mapping is the same in the EAX, GCM, SIV, ChaCha and XChaCha
                    // branches. Ordinal 1 gives TINK, 2 and 4 both give CRUNCHY, and 3 gives
                    // NO_PREFIX. Ordinal 0 or anything above 4 yields null, which is rejected just
                    // below with the prefix type's number.
                    aead.AesEaxVariant eaxVariant = eaxOrdinal != 1 ? eaxOrdinal != 2 ? eaxOrdinal != 3 ? eaxOrdinal != 4 ? null : aead.AesEaxVariant.CRUNCHY : aead.AesEaxVariant.NO_PREFIX : aead.AesEaxVariant.CRUNCHY : aead.AesEaxVariant.TINK;
                    if (eaxVariant == null) {
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + eaxPrefixType.getNumber());
                    }
                    eaxBuilder.variant = eaxVariant;
                    aead.AesEaxParams eaxParams = eaxBuilder.buildAesEax();
                    // The built parameters, the copied key bytes and the ID requirement from the
                    // serialized data are combined on this builder into the final AES-EAX key.
                    LyricCache eaxKeyBuilder = new LyricCache();
                    eaxKeyBuilder.parameters = eaxParams;
                    eaxKeyBuilder.keyBytes = E0.SecretBytes.copyFrom(eaxKey.getKeyValue().toByteArray(), access);
                    eaxKeyBuilder.variantOrIdRequirement = eaxData.idRequirement;
                    return eaxKeyBuilder.buildAesEaxKey();
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing AesEaxcKey failed");
                }
            case 11:
                serialization.ProtoKeyData gcmData = (serialization.ProtoKeyData) data;
                serialization.ParserHandle gcmHandle = aead.AesGcmSerialization.handle;
                if (!gcmData.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesGcmParameters.parseParameters");
                }
                try {
                    keyproto.AesGcmKeyProto gcmKey = keyproto.AesGcmKeyProto.parseFrom(gcmData.value, com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry());
                    if (gcmKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    androidx.emoji2.text.AesParametersBuilder gcmBuilder = new androidx.emoji2.text.AesParametersBuilder(10);
                    int gcmKeySize = gcmKey.getKeyValue().size();
                    if (gcmKeySize != 16 && gcmKeySize != 24 && gcmKeySize != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(gcmKeySize)));
                    }
                    gcmBuilder.keySizeBytes = gcmKeySize;
                    // AES-GCM fixes the IV at 12 bytes instead of reading it from the proto
                    // params.
                    gcmBuilder.ivSizeBytes = 12;
                    gcmBuilder.tagSizeBytes = tagSize;
                    OutputPrefixTypeProto gcmPrefixType = gcmData.outputPrefixType;
                    int gcmOrdinal = gcmPrefixType.ordinal();
                    aead.AesGcmVariant gcmVariant = gcmOrdinal != 1 ? gcmOrdinal != 2 ? gcmOrdinal != 3 ? gcmOrdinal != 4 ? null : aead.AesGcmVariant.CRUNCHY : aead.AesGcmVariant.NO_PREFIX : aead.AesGcmVariant.CRUNCHY : aead.AesGcmVariant.TINK;
                    if (gcmVariant == null) {
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + gcmPrefixType.getNumber());
                    }
                    gcmBuilder.variant = gcmVariant;
                    aead.AesGcmParams gcmParams = gcmBuilder.buildAesGcm();
                    LyricCache gcmKeyBuilder = new LyricCache((Object) null);
                    gcmKeyBuilder.parameters = gcmParams;
                    gcmKeyBuilder.keyBytes = E0.SecretBytes.copyFrom(gcmKey.getKeyValue().toByteArray(), access);
                    gcmKeyBuilder.variantOrIdRequirement = gcmData.idRequirement;
                    return gcmKeyBuilder.buildAesGcmKey();
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing AesGcmKey failed");
                }
            case 15:
                serialization.ProtoKeyData sivData = (serialization.ProtoKeyData) data;
                serialization.ParserHandle sivHandle = aead.AesGcmSivSerialization.handle;
                if (!sivData.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesGcmSivKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesGcmSivParameters.parseParameters");
                }
                try {
                    keyproto.AesGcmSivKeyProto sivKey = keyproto.AesGcmSivKeyProto.parseFrom(sivData.value, com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry());
                    if (sivKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    // AES-GCM-SIV configures only key size and variant, with no IV or tag size,
                    // and it rejects 24-byte keys.
                    LyricHit sivBuilder = new LyricHit();
                    int sivKeySize = sivKey.getKeyValue().size();
                    if (sivKeySize != 16 && sivKeySize != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", Integer.valueOf(sivKeySize)));
                    }
                    sivBuilder.keySize = sivKeySize;
                    OutputPrefixTypeProto sivPrefixType = sivData.outputPrefixType;
                    int sivOrdinal = sivPrefixType.ordinal();
                    aead.AesGcmSivVariant sivVariant = sivOrdinal != 1 ? sivOrdinal != 2 ? sivOrdinal != 3 ? sivOrdinal != 4 ? null : aead.AesGcmSivVariant.CRUNCHY : aead.AesGcmSivVariant.NO_PREFIX : aead.AesGcmSivVariant.CRUNCHY : aead.AesGcmSivVariant.TINK;
                    if (sivVariant == null) {
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + sivPrefixType.getNumber());
                    }
                    sivBuilder.variant = sivVariant;
                    aead.AesGcmSivParams sivParams = sivBuilder.build();
                    LyricCache sivKeyBuilder = new LyricCache((LogHelper) null);
                    sivKeyBuilder.parameters = sivParams;
                    sivKeyBuilder.keyBytes = E0.SecretBytes.copyFrom(sivKey.getKeyValue().toByteArray(), access);
                    sivKeyBuilder.variantOrIdRequirement = sivData.idRequirement;
                    return sivKeyBuilder.buildAesGcmSivKey();
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing AesGcmSivKey failed");
                }
            case 19:
                serialization.ProtoKeyData chaChaData = (serialization.ProtoKeyData) data;
                serialization.ParserHandle chaChaHandle = aead.ChaChaSerialization.handle;
                if (!chaChaData.typeUrl.equals("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key")) {
                    throw new IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters");
                }
                try {
                    ChaChaKeyProto chaChaKey = ChaChaKeyProto.parseFrom(chaChaData.value, com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry());
                    if (chaChaKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    OutputPrefixTypeProto chaChaPrefixType = chaChaData.outputPrefixType;
                    int chaChaOrdinal = chaChaPrefixType.ordinal();
                    aead.ChaChaVariant chaChaVariant = chaChaOrdinal != 1 ? chaChaOrdinal != 2 ? chaChaOrdinal != 3 ? chaChaOrdinal != 4 ? null : aead.ChaChaVariant.CRUNCHY : aead.ChaChaVariant.NO_PREFIX : aead.ChaChaVariant.CRUNCHY : aead.ChaChaVariant.TINK;
                    if (chaChaVariant == null) {
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + chaChaPrefixType.getNumber());
                    }
                    // No size or parameter fields are checked here. The variant, the copied key
                    // bytes and the ID requirement go straight to ChaChaKey.create.
                    return aead.ChaChaKey.create(chaChaVariant, E0.SecretBytes.copyFrom(chaChaKey.getKeyValue().toByteArray(), access), chaChaData.idRequirement);
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing ChaCha20Poly1305Key failed");
                }
            case 23:
                serialization.ProtoKeyData xChaChaData = (serialization.ProtoKeyData) data;
                serialization.ParserHandle xChaChaHandle = XChaChaSerialization.handle;
                if (!xChaChaData.typeUrl.equals("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key")) {
                    throw new IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters");
                }
                try {
                    XChaChaKeyProto xChaChaKey = XChaChaKeyProto.parseFrom(xChaChaData.value, com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry());
                    if (xChaChaKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    OutputPrefixTypeProto xChaChaPrefixType = xChaChaData.outputPrefixType;
                    int xChaChaOrdinal = xChaChaPrefixType.ordinal();
                    aead.XChaChaVariant xChaChaVariant = xChaChaOrdinal != 1 ? xChaChaOrdinal != 2 ? xChaChaOrdinal != 3 ? xChaChaOrdinal != 4 ? null : aead.XChaChaVariant.CRUNCHY : aead.XChaChaVariant.NO_PREFIX : aead.XChaChaVariant.CRUNCHY : aead.XChaChaVariant.TINK;
                    if (xChaChaVariant == null) {
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + xChaChaPrefixType.getNumber());
                    }
                    // Same path as the ChaCha20-Poly1305 branch, using the XChaCha20-Poly1305
                    // proto and key type.
                    return aead.XChaChaKey.create(xChaChaVariant, E0.SecretBytes.copyFrom(xChaChaKey.getKeyValue().toByteArray(), access), xChaChaData.idRequirement);
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing XChaCha20Poly1305Key failed");
                }
            default:
                serialization.ProtoKeyData cmacData = (serialization.ProtoKeyData) data;
                serialization.ParserHandle cmacHandle = adb.AesCmacProtoSerialization.handle;
                if (!cmacData.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesCmacKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesCmacParameters.parseParameters");
                }
                try {
                    keyproto.AesCmacKeyProto cmacKey = keyproto.AesCmacKeyProto.parseFrom(cmacData.value, com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry());
                    if (cmacKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    LyricCache cmacParamsBuilder = new LyricCache((PermissionHelper) null);
                    // Key size and tag size go to the builder setters with no local check. Any
                    // IllegalArgumentException they raise is turned into a
                    // GeneralSecurityException by the multi-catch below.
                    cmacParamsBuilder.setKeySize(cmacKey.getKeyValue().size());
                    cmacParamsBuilder.setTagSize(cmacKey.getParams().getTagSize());
                    // Unlike the other branches, the prefix type is mapped by
                    // AesCmacProtoSerialization.toVariant instead of the inline ordinal table. The
                    // result is stored on the parameters builder, while the ID requirement is set
                    // later on the key builder.
                    cmacParamsBuilder.variantOrIdRequirement = adb.AesCmacProtoSerialization.toVariant(cmacData.outputPrefixType);
                    adb.AesCmacParameters cmacParams = cmacParamsBuilder.buildAesCmacParameters();
                    LyricCache cmacKeyBuilder = new LyricCache((ClickDispatcher) null);
                    cmacKeyBuilder.parameters = cmacParams;
                    cmacKeyBuilder.keyBytes = E0.SecretBytes.copyFrom(cmacKey.getKeyValue().toByteArray(), access);
                    cmacKeyBuilder.variantOrIdRequirement = cmacData.idRequirement;
                    return cmacKeyBuilder.buildAesCmacKey();
                } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                    throw new GeneralSecurityException("Parsing AesCmacKey failed");
                }
        }
    }

    public AppItemLongClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onItemLongClick(View view, AppLaunchManager.AppInfo info, int position) {
        switch (this.mode) {
            case 0:
                boolean running = FloatingBallService.isRunning;
                // In the favorites grid, a long press on position 0 starts no drag, so that app
                // cannot be dragged out of first place.
                if (position != 0) {
                    ClipData clipData = ClipData.newPlainText("app", info.packageName);
                    // Flag true lets AppDragListener move the app out of favorites when it is
                    // dropped on the other grid.
                    view.startDragAndDrop(clipData, new View.DragShadowBuilder(view), new AppLaunchState(true, info), 0);
                }
                break;
            default:
                boolean runningCheck = FloatingBallService.isRunning;
                ClipData otherClipData = ClipData.newPlainText("app", info.packageName);
                // Any non-zero mode marks the drag as not from favorites, so only a drop on the
                // favorites grid moves the app.
                view.startDragAndDrop(otherClipData, new View.DragShadowBuilder(view), new AppLaunchState(false, info), 0);
                break;
        }
    }
}
