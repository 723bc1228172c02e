/*
 * Turns a non-empty string into a Data Matrix symbol as a BitMatrix. It reads optional shape and
 * size hints, encodes the text into data codewords, and picks a symbol that can hold them. It then
 * appends error correction, places the codeword bits in the data area, inserts the border patterns
 * around each data region and scales the result to the requested pixel size. The steps must run in
 * this order because each uses the previous output: the symbol lookup needs the encoded length,
 * and placement needs the chosen symbol's data dimensions.
 */
package datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import com.google.zxing.common.BitMatrix;

import java.util.Map;

import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * Data Matrix 条码编码器。
 */
public final class DataMatrixWriter implements Writer {

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType,?> hints) {

    // Calling isEmpty on null contents throws a NullPointerException before any other check runs.
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }

    // Zero is accepted for either dimension; scaleToFit then falls back to the symbol's own module
    // size.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
    }

    // The defaults of FORCE_NONE and null size bounds leave the encoder and lookup free to pick
    // any shape and size.
    SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
    Dimension minSize = null;
    Dimension maxSize = null;
    if (hints != null) {
      SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shape = requestedShape;
      }
      Dimension requestedMinSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
      if (requestedMinSize != null) {
        minSize = requestedMinSize;
      }
      Dimension requestedMaxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
      if (requestedMaxSize != null) {
        maxSize = requestedMaxSize;
      }
    }

    //1.1)把所有的ascii转换成datamatrix
    String defaultEncoded =  HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);

    // Chooses a symbol whose capacity fits the encoded codeword count within the shape and size
    // limits.
    SymbolInfo symbolInfo = SymbolInfo.lookup(
        defaultEncoded.length(), shape, minSize, maxSize, true);

    //2、在这里，我们知道符号的大小和数据代码，数据，我们可以填写码字
    String codewords = ErrorCorrection.encodeECC200(defaultEncoded, symbolInfo);

    //3、把位转换成矩阵
    DefaultPlacement placement = new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(),
        symbolInfo.getSymbolDataHeight());
    placement.place();

    return placeModules(placement, symbolInfo, width, height);
  }

  // 把数据模块放入矩阵，并在每个数据区周围加上实线和虚线的定位边框
  private static BitMatrix placeModules(DefaultPlacement placement, SymbolInfo symbolInfo,
                                               int desiredWidth, int desiredHeight) {
    int matrixWidth = symbolInfo.getSymbolDataWidth();
    int matrixHeight = symbolInfo.getSymbolDataHeight();
    // The matrix has the full symbol size including borders, while the loop below walks only the
    // data area. matrixX and matrixY track the output position separately from the data
    // coordinates x and y.
    ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

    int matrixX = 0;
    int matrixY = 0;
    for (int y = 0; y < matrixHeight; y++) {
      // Before the first data row of each region row, a border row is written with modules on at
      // even output columns.
      if (y % symbolInfo.matrixHeight == 0) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          // For example, a single 8x8 data region yields 1 + 8 + 1 = 10 output rows, and each data
          // row yields 1 + 8 + 1 = 10 modules.
          matrix.set(matrixX, matrixY, x % 2 == 0);
          matrixX++;
        }
        matrixY++;
      }
      matrixX = 0;
      for (int x = 0; x < matrixWidth; x++) {
        if (x % symbolInfo.matrixWidth == 0) {
          // A solid module opens each region on the left of every data row.
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrix.set(matrixX, matrixY, placement.getBit(x, y));
        matrixX++;
        if (x % symbolInfo.matrixWidth == symbolInfo.matrixWidth - 1) {
          // The right border module follows the parity of the data row y, not of the output row,
          // so it alternates from one data row to the next.
          matrix.set(matrixX, matrixY, y % 2 == 0);
          matrixX++;
        }
      }
      matrixY++;
      // After the last data row of each region row, a fully dark border row closes the region.
      if (y % symbolInfo.matrixHeight == symbolInfo.matrixHeight - 1) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }
    return scaleToFit(matrix, desiredWidth, desiredHeight);
  }

  private static BitMatrix scaleToFit(ByteMatrix original, int width, int height) {

    int sourceWidth = original.getWidth();
    int sourceHeight = original.getHeight();

    // Each possible dimension is at least the symbol's own size, so the scale factor below is
    // never zero.
    int possibleWidth = Math.max(width, sourceWidth);
    int possibleHeight = Math.max(height, sourceHeight);

    // Uses the largest whole scale that fits both axes and centres the symbol. For example, a
    // 10x10 symbol in 45x30 pixels gives min(4, 3) = 3, left = (45 - 30) / 2 = 7 and top = 0.
    int multiple = Math.min(possibleWidth / sourceWidth, possibleHeight / sourceHeight);

    int left = (possibleWidth - sourceWidth * multiple) / 2;
    int top = (possibleHeight - sourceHeight * multiple) / 2;

    BitMatrix result;

    // If either requested side is smaller than the symbol, the possible sizes equal the source
    // size, so the multiple is 1 and the symbol is returned at its native size without margins.
    if (height < sourceHeight || width < sourceWidth) {
      left = 0;
      top = 0;
      result = new BitMatrix(sourceWidth, sourceHeight);
    } else {
      result = new BitMatrix(width, height);
    }
    result.clear();

    for (int y = 0, row = top; y < sourceHeight; y++, row += multiple) {
      for (int x = 0, col = left; x < sourceWidth; x++, col += multiple) {
        // A ByteMatrix value of 1 marks a dark module; each one fills a multiple-by-multiple
        // square.
        if (original.get(x, y) == 1) {
          result.setRegion(col, row, multiple, multiple);
        }
      }
    }
    return result;
  }

}
