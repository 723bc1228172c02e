/*
 * Reads a Data Matrix symbol from a binarized image in one of two ways. With the pure-barcode hint
 * it samples module centres straight from the black-pixel bounding box; otherwise the detector
 * locates the symbol and supplies its bits and corner points. Both paths pass a bit matrix to the
 * single decoder held by the reader. The decoded text, raw bytes, points and any byte-segment or
 * error-correction metadata are packed into a Result, and reset has no state to clear.
 */
package datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.datamatrix.detector.Detector;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import java.util.List;
import java.util.Map;

import com.google.zxing.datamatrix.decoder.Decoder;

/**
 * 检测并解码图像中的 Data Matrix 条码。
 */
public final class DataMatrixReader implements Reader {

  /**
   * Shared empty array used as the result points on the pure-barcode path, where no corners are
   * located.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  /**
   * 定位并解码图像中的 Data Matrix 条码。
   *
   * <p>支持 {@link DecodeHintType#PURE_BARCODE}。
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
          throws NotFoundException, ChecksumException, FormatException {
    DecoderResult decoderResult;
    ResultPoint[] points;
    // Only the presence of the hint key is tested, so its mapped value is ignored.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      BitMatrix bits = extractPureBits(image.getBlackMatrix());
      decoderResult = decoder.decode(bits);
      points = NO_POINTS;
    } else {
      DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
      decoderResult = decoder.decode(detectorResult.getBits());
      points = detectorResult.getPoints();
    }
    Result result = new Result(decoderResult.getText(),
                                 decoderResult.getRawBytes(),
                                 points,
                                 BarcodeFormat.DATA_MATRIX);
    // Metadata entries are added only when the decoder supplied them, so callers must treat both
    // keys as optional.
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
  }

  /**
   * 从纯条码图像中按模块大小逐个采样，得到条码的位矩阵。
   *
   * @param image 纯条码图像
   * @return 条码的位矩阵；找不到条码时抛出 NotFoundException
   */
  private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

    // Each corner array holds {x, y}; a null means the image has no black pixel, which is reported
    // as not found.
    int[] leftTopBlack = image.getTopLeftOnBit();
    int[] rightBottomBlack = image.getBottomRightOnBit();
    if (leftTopBlack == null || rightBottomBlack == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    int moduleSize = findModuleSize(leftTopBlack, image);

    int top = leftTopBlack[1];
    int bottom = rightBottomBlack[1];
    int left = leftTopBlack[0];
    int right = rightBottomBlack[0];

    // Integer division drops leftover pixels. For example, a black box spanning x 10 to 69 with a
    // module size of 6 gives (69 - 10 + 1) / 6 = 10 columns.
    int matrixWidth = (right - left + 1) / moduleSize;
    int matrixHeight = (bottom - top + 1) / moduleSize;
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw NotFoundException.getNotFoundInstance();
    }

    // Sample at the centre of each module
    int halfModuleSize = moduleSize / 2;
    // Offsetting by half a module moves every sample to a module centre; with a module size of 6
    // the first sample is taken at left + 3.
    top += halfModuleSize;
    left += halfModuleSize;

    BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
    for (int y = 0, iOffset = top; y < matrixHeight; y++, iOffset += moduleSize) {
      for (int x = 0, jOffset = left; x < matrixWidth; x++, jOffset += moduleSize) {
        if (image.get(jOffset, iOffset)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  /**
   * The module size is the length of the run where image.get holds, starting at the top-left black
   * pixel along its row. This relies on that corner module being one module wide in that row.
   */
  private static int findModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
    int width = image.getWidth();

    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    // Walks right along the top-left pixel's row while pixels stay black; a run reaching the image
    // edge gives no module boundary and is rejected.
    while (x < width && image.get(x, y)) {
      x++;
    }
    if (x == width) {
      throw NotFoundException.getNotFoundInstance();
    }

    // For example, a top-left black pixel at x 10 and the first white pixel at x 16 give a module
    // size of 6.
    int moduleSize = x - leftTopBlack[0];
    if (moduleSize == 0) {
      throw NotFoundException.getNotFoundInstance();
    }
    return moduleSize;
  }

}
