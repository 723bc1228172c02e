/*
 * Runs Reed-Solomon correction in place over an extracted codeword array, then copies the
 * corrected data codewords into a shorter array for the result factory. decode corrects the first
 * 20 bytes before anything else, because the low four bits of byte 0 then choose one of two
 * layouts for the bytes from offset 20 on; any other value is rejected with FormatException. Each
 * layout is corrected as two interleaved halves before the data bytes are gathered.
 */
package aztec;

import app.ecc.galois.GaloisField;
import app.ecc.galois.ReedSolomonDecoder;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import barcode.BitMatrix;
import barcode.DecoderResult;

import java.util.Map;

public final class AztecDecoder {
    private final ReedSolomonDecoder decoder = new ReedSolomonDecoder(GaloisField.AZTEC_PARAM_FIELD);

    private void correctErrors(byte[] codewords,
                               int start,
                               int dataCodewords,
                               int ecCodewords,
                               int layers) throws ChecksumException {
        int totalCodewords = dataCodewords + ecCodewords;
        // With layers 1 or 2, only every other codeword is taken: layer 1 takes the even indices
        // and layer 2 the odd ones, each packed densely. For example, 84 data plus 40 ec codewords
        // give 62 values with 20 ec each.
        int step = layers == 0 ? 1 : 2;
        int[] codewordsInts = new int[totalCodewords / step];
        for (int i = 0; i < totalCodewords; i++) {
            if (layers == 0 || i % 2 == (layers - 1)) {
                codewordsInts[i / step] = codewords[i + start] & 0xFF;
            }
        }
        try {
            decoder.decode(codewordsInts, ecCodewords / step);
        } catch (ReedSolomonException ex) {
            throw ChecksumException.getChecksumInstance();
        }
        // Only data positions are written back, so the error-correction bytes in codewords stay as
        // extracted.
        for (int i = 0; i < dataCodewords; i++) {
            if (layers == 0 || i % 2 == (layers - 1)) {
                codewords[i + start] = (byte) codewordsInts[i / step];
            }
        }
    }

    public DecoderResult decode(BitMatrix bits, Map<DecodeHintType, ?> hints) throws FormatException, ChecksumException {
        byte[] rawBytes = new BitExtractor(bits).extractBits();
        // This is an alias, not a copy, so every correction below writes into rawBytes.
        byte[] correctedBytes = rawBytes;
        correctErrors(correctedBytes, 0, 10, 10, 0);
        int compact = correctedBytes[0] & 0x0F;
        int payloadSizeInBits;

        if (compact == 2 || compact == 3 || compact == 4) {
            correctErrors(correctedBytes, 20, 84, 40, 1);
            correctErrors(correctedBytes, 20, 84, 40, 2);
            payloadSizeInBits = 94;
        } else {
            if (compact != 5) {
                throw FormatException.getFormatInstance();
            }

            correctErrors(correctedBytes, 20, 68, 56, 1);
            correctErrors(correctedBytes, 20, 68, 56, 2);
            payloadSizeInBits = 78;
        }
        byte[] correctedBits = new byte[payloadSizeInBits];
        System.arraycopy(correctedBytes, 0, correctedBits, 0, 10);
        // Data resumes at offset 20, after the 20 header bytes; the payload minus 10 is 84 or 68,
        // exactly the data codeword count corrected above.
        System.arraycopy(correctedBytes, 40 / 2, correctedBits, 10, correctedBits.length - 10);
        return DecoderResultFactory.createDecoderResult(correctedBits, compact);
    }
}
