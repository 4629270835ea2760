/*
 * Decodes JPEG data with SOF0 or SOF1 frames into packed 0xRRGGBB ints, at full size or shrunk by
 * a power of two, and accepts the stream in pieces. decode is a resumable state machine. Marker
 * parsing fills the frame, Huffman and quantization fields, and the SOS case sets up a scan. The
 * DECODING state then pulls bits through fillBits, readBits and decodeSymbol, turns each block
 * into samples with idctBlock, and converts finished MCU rows or MCUs to RGB with emitRows. All
 * progress lives in instance fields, so a call that runs short of data returns its unconsumed byte
 * count and a later call continues from the same state. The constructor has loadTables read the
 * shared static tables once, before any decoding.
 */
import java.io.DataInputStream;

public final class JpegDecoder {
  // Decoder states:
  //   READ_SOI              - skip the Start Of Image marker
  //   READ_MARKERS          - scan markers before the frame header
  //   READ_TABLES           - scan markers after the frame header (tables, SOS, EOI)
  //   READ_FRAME_COMPONENTS - per-component part of the frame header
  //   DECODING              - entropy-coded scan data
  //   FIND_RESTART          - look for a restart marker or the next marker
  //   FINAL                 - end of image reached
  private static final int READ_SOI = 0;
  private static final int READ_MARKERS = 1;
  private static final int READ_TABLES = 2;
  private static final int READ_FRAME_COMPONENTS = 3;
  private static final int DECODING = 4;
  private static final int FIND_RESTART = 5;
  private static final int FINAL = 6;
  /**
   * Internal result code for "not enough input", produced by readBits and by the DHT and DQT
   * cases; decode turns it into the count of bytes left unconsumed.
   */
  private static final int UNDERFLOW = -2;

  // Input data (shared reference to caller's buffer)
  public byte[] inputData;
  /**
   * inputPos and inputRemaining always move together, so the bytes consumed since a point equal
   * the drop in inputRemaining; the block rollback in DECODING relies on this.
   */
  public int inputPos;
  public int inputRemaining;

  // Optional downscaling shift applied to the output size
  public int scaleShift;

  // Decoder state
  public int state;
  /**
   * Bytes of the frame or scan header not yet consumed; READ_FRAME_COMPONENTS and the SOS case
   * subtract as they read and skip what is left.
   */
  private int segmentLength;    // length of current marker segment
  private int frameComponents;  // number of components in the frame
  // Component IDs as they appear in the frame header, used to map scan component selectors
  private int[] componentIds = new int[3];
  /**
   * Sampling factors per frame component, each checked to lie in 1..4; maxH and maxV hold the
   * largest seen and size an MCU as maxH*8 by maxV*8 pixels.
   */
  public int[] hSampling;                  // horizontal sampling factors
  public int[] vSampling = new int[3];     // vertical sampling factors
  public int maxV;                         // max vertical sampling factor
  public int maxH;                         // max horizontal sampling factor
  /**
   * Rounded-up block count per component row, used both as the row stride of componentData and to
   * drop blocks that lie wholly past the image edge.
   */
  public int[] componentWidths;  // blocks per row per component
  /**
   * A segment skip that outlasts the current input is carried here to the next call and finished
   * at the top of the main loop.
   */
  private int skipBytes;        // remaining bytes to skip in current segment

  // Image info
  public int imageWidth, imageHeight;
  public int scaledWidth, scaledHeight;
  /**
   * Image size rounded up to whole MCUs; set only for frames with more than one component and used
   * to count MCUs per row and MCU rows per scan.
   */
  private int paddedWidth;
  public int paddedHeight;

  // Huffman tables: [tableId]
  public int[][] huffMaxCode;
  /**
   * Indexed by table id: DC tables use 0..3 and AC tables 4 and up, matching the DHT id packing
   * and the SOS selectors.
   */
  public int[][] huffValPtr;
  public short[][] huffCodeOffset;
  public byte[][] huffValues;
  /**
   * Entries 0..255 are indexed by the next 8 input bits and give the code length (9 when no code
   * of at most 8 bits matches); entries 256..511 give the symbol for the same index.
   */
  public byte[][] huffLookup;  // 512 entries per table: [0..255]=num_bits, [256..511]=value

  // Quantization tables: [tableId][64]
  private int[] quantIndex;  // which quant table each component uses
  /**
   * Each table already holds quantizer times dequantScales in natural order, so idctBlock needs
   * one multiply per coefficient.
   */
  public int[][] quantTables;

  // Scan info
  public int scanComponents;
  public int[] scanOrder;     // frame component index for each scan component
  public int[] huffTableIds;  // [2*component] = DC table, [2*component+1] = AC table
  /**
   * Counts blocks of the current component inside the MCU; with scanIndex it gives the MCU order
   * of the scan, and restartCount counts whole MCUs.
   */
  public int blockCounter;          // block counter within MCU
  public int scanIndex;             // current component in scan
  public int restartInterval;       // MCUs between restart markers
  public int restartCount;          // counter for reset

  // DC prediction
  public short[] dcPredictor;

  // Output accumulation
  public int[] rgbBuffer;         // scratch for downscaled output
  /**
   * Sized scaledWidth*scaledHeight when the frame header is read; receives rows directly at full
   * size, or sampled pixels from rgbBuffer when downscaling.
   */
  public int[] outputPixels;      // final RGB output
  public int rowCounter;
  public int blocksLeftInRow;       // blocks left in this MCU row
  public int blocksPerMcu;          // blocks per MCU
  public int pixelOffset;           // pixel offset tracking
  /**
   * Pixels to convert per row: the image width at full size, or the width of the current MCU when
   * downscaling.
   */
  public int rowLength;             // pixel length for current row

  // Bit-level input
  public int bitBuffer;             // 32-bit bit buffer
  /**
   * Valid bits sit at the top of bitBuffer, most significant first, so readBits takes them with an
   * unsigned right shift.
   */
  public int bitCount;              // bits in buffer

  // Per-component sample buffers
  public byte[][] componentData;

  // Per-component count of decoded blocks
  public int[] blocksDecoded;

  // ZigZag order (static, shared)
  public static int[] zigzagOrder;
  // Quantization scale factors (static, shared)
  public static int[] dequantScales;
  // Clamping and YCbCr conversion tables (static, shared)
  private static short[] clampLut;
  /**
   * crTable and cbTable are indexed by a raw 0..255 chroma sample and give the red and blue
   * offsets added to luma before clamping.
   */
  private static short[] crTable;
  private static short[] cbTable;

  /**
   * The caller passes the buffer window to read on each call; the decoder keeps a reference to
   * data and changes only its own position fields. With headerOnly, decoding stops at the frame
   * header and returns (width << 16) | height, e.g. 640x480 gives 0x028001E0. Otherwise it returns
   * the bytes left unconsumed when input runs out, or 0 at end of image or when a segment skip
   * swallows all input.
   */
  public final int decode(byte[] data, int offset, int length, int scaleLevel, boolean headerOnly) {
    inputData = data;
    inputPos = offset;
    inputRemaining = length;
    scaleShift = scaleLevel;

    int result = 0;
    // Keeps running while each state finishes with result 0; an underflow sets result and leaves
    // the loop, and states that stop early return directly.
    mainLoop:
    while (result == 0) {
      // Handle pending skip bytes
      while (skipBytes > 0) {
        // A skip longer than the input consumes everything and the remainder waits in skipBytes,
        // so 0 is returned as there is nothing to keep.
        if (skipBytes >= inputRemaining) {
          skipBytes -= inputRemaining;
          return 0;
        }
        inputPos += skipBytes;
        inputRemaining -= skipBytes;
        skipBytes = 0;
      }

      switch (state) {
        case READ_SOI:
          if (inputRemaining < 2) return inputRemaining;
          // The two SOI bytes are stepped over without their value being checked.
          inputPos += 2; inputRemaining -= 2; // skip 0xFFD8
          state = READ_MARKERS;
          continue;

        case READ_MARKERS:
        case READ_TABLES:
          if (inputRemaining < 2) return inputRemaining;
          // The state test lets the SOF and SOS cases leave this loop for their own states, and
          // the skipBytes test hands a segment skip back to the outer loop.
          while (inputRemaining >= 2 && result == 0 && skipBytes == 0
              && (state == READ_MARKERS || state == READ_TABLES)) {
            // Bytes that do not start with 0xFF are passed over one at a time until a marker is
            // found.
            if ((inputData[inputPos] & 0xFF) != 0xFF) {
              inputPos++; inputRemaining--;
              continue;
            }
            switch (inputData[inputPos + 1] & 0xFF) {
              case 0x00:
              case 0xFF:
                // stuffed or fill byte, skip it
                inputPos++; inputRemaining--;
                continue;

              case 0xC0:
              case 0xC1: {
                // SOF0 / SOF1 frame header
                if (inputRemaining < 4) return inputRemaining;
                // Segment length counts its own two bytes; the component triples are read later in
                // READ_FRAME_COMPONENTS, which is why 10 bytes are enough here.
                segmentLength = ((inputData[inputPos + 2] & 0xFF) << 8) | (inputData[inputPos + 3] & 0xFF);
                if (inputRemaining < 10) return inputRemaining;
                inputPos += 4; inputRemaining -= 4; segmentLength -= 2;
                // After the marker and length, the header holds precision at offset 0, height at
                // 1..2, width at 3..4 and the component count at 5.
                imageWidth = ((inputData[inputPos + 3] & 0xFF) << 8) | (inputData[inputPos + 4] & 0xFF);
                imageHeight = ((inputData[inputPos + 1] & 0xFF) << 8) | (inputData[inputPos + 2] & 0xFF);

                // The state goes back to READ_SOI so that the same object can be fed the stream
                // again from its start for a full decode.
                if (headerOnly) {
                  state = READ_SOI;
                  return (imageWidth << 16) | imageHeight;
                }

                // Each dimension is shifted down, e.g. 1000 >> 2 gives 250 with scaleShift 2.
                scaledWidth = imageWidth >> scaleShift;
                scaledHeight = imageHeight >> scaleShift;
                // The product is formed in long so that a huge header fails the check instead of
                // wrapping before the array is allocated.
                require(imageWidth > 0 && (long) scaledWidth * scaledHeight <= Integer.MAX_VALUE);
                outputPixels = new int[scaledWidth * scaledHeight];
                frameComponents = inputData[inputPos + 5] & 0xFF;
                require(frameComponents >= 1 && frameComponents <= componentIds.length);
                // default: DC table 0, AC table 4 (overridden by SOS)
                for (int ci = 0; ci < 3; ci++) {
                  huffTableIds[ci << 1] = 0;
                  huffTableIds[(ci << 1) + 1] = 4;
                }
                // Clears the DC predictors and drops any buffered bits so that decoding starts
                // from a clean bit position.
                resetDcState();
                // Six bytes are consumed: precision, height, width and count; segmentLength then
                // covers the component triples plus any trailing bytes.
                inputPos += 6; inputRemaining -= 6; segmentLength -= 6;
                state = READ_FRAME_COMPONENTS;
                continue;
              }

              case 0xC4: {
                // DHT - Huffman table
                if (inputRemaining < 4) { result = UNDERFLOW; continue; }
                int tableCount = ((inputData[inputPos + 2] & 0xFF) << 8) | (inputData[inputPos + 3] & 0xFF);
                if (inputRemaining < tableCount + 2) { result = UNDERFLOW; continue; } // not enough data
                tableCount -= 2;
                inputPos += 4; inputRemaining -= 4;
                while (tableCount > 0) {
                  // AC tables (class bit set) are stored at index 4 and up
                  int tableId = (inputData[inputPos] & 0x0F) | (inputData[inputPos] & 0x10) >> 2;
                  inputPos++; inputRemaining--; tableCount--;
                  int idx = 0;
                  // 16 bytes: number of codes at each bit length (1-16)
                  short[] bitLengthCounts = new short[16];
                  int totalCodes = 0;
                  for (int i = 0; i < 16; i++) {
                    bitLengthCounts[i] = (short) (inputData[inputPos + i] & 0xFF);
                    totalCodes += bitLengthCounts[i];
                  }
                  // codeLengths holds one length per code in ascending order plus a final 0 that
                  // stops the code-generation loop.
                  int[] codeLengths = new int[totalCodes + 1];
                  int[] codeValues = new int[totalCodes];
                  for (int i = 0; i < 16; i++) {
                    for (int j = 1; j <= bitLengthCounts[i]; j++) {
                      codeLengths[idx] = i + 1;
                      idx++;
                    }
                  }
                  codeLengths[idx] = 0;

                  // Generate canonical code words
                  int k = 0;
                  int code = 0;
                  int si = codeLengths[0];
                  while (codeLengths[k] != 0) {
                    while (codeLengths[k] == si) {
                      codeValues[k] = code;
                      k++;
                      code++;
                    }
                    // every code must fit in its bit length
                    require(code <= 1 << si);
                    if (codeLengths[k] != 0) {
                      while (codeLengths[k] != si) {
                        code <<= 1;
                        si++;
                      }
                    }
                  }

                  // Build derived tables
                  huffValPtr[tableId] = new int[16];
                  huffMaxCode[tableId] = new int[16];
                  huffCodeOffset[tableId] = new short[16];
                  int ptr = 0;
                  for (int i = 0; i < 16; i++) {
                    if (bitLengthCounts[i] == 0) {
                      huffMaxCode[tableId][i] = -1; // -1 for no codes at this bit length
                    } else {
                      huffCodeOffset[tableId][i] = (short) ptr;
                      huffValPtr[tableId][i] = codeValues[ptr];
                      ptr += bitLengthCounts[i] - 1;
                      huffMaxCode[tableId][i] = codeValues[ptr];
                      ptr++;
                    }
                  }

                  // Advance past the 16 code-length bytes
                  inputPos += 16; inputRemaining -= 16;
                  tableCount -= 16;
                  // Copy value table
                  huffValues[tableId] = new byte[idx];
                  for (int i = 0; i < idx; i++) {
                    huffValues[tableId][i] = inputData[inputPos + i];
                  }
                  inputPos += idx; inputRemaining -= idx;
                  tableCount -= idx;

                  // Build lookup table (8-bit fast path)
                  huffLookup[tableId] = new byte[512];
                  // 9 marks codes longer than 8 bits
                  for (int i = 0; i < 256; i++) {
                    huffLookup[tableId][i] = 9;
                  }
                  int li = 0;
                  for (int bitLen = 1; bitLen <= 8; bitLen++) {
                    for (int j = 0; j < bitLengthCounts[bitLen - 1]; j++) {
                      // Fill all 8-bit values that start with this code
                      int fillBase = codeValues[li] << 8 - bitLen;
                      for (int f = 0; f < 1 << 8 - bitLen; f++) {
                        huffLookup[tableId][fillBase | f] = (byte) bitLen;
                        huffLookup[tableId][256 + (fillBase | f)] = huffValues[tableId][li];
                      }
                      li++;
                    }
                  }
                }
                result = 0;
                continue;
              }

              // The EOI marker ends the image; the FINAL state makes every later call return 0.
              case 0xD9:
                // EOI
                inputPos += 2; inputRemaining -= 2;
                state = FINAL;
                continue;

              case 0xDA: {
                // SOS - Start of Scan
                if (inputRemaining < 4) return inputRemaining;
                segmentLength = ((inputData[inputPos + 2] & 0xFF) << 8) | (inputData[inputPos + 3] & 0xFF);
                if (inputRemaining < segmentLength + 2) return inputRemaining; // not enough data
                scanComponents = inputData[inputPos + 4] & 0xFF;
                // After the marker, length and count byte, segmentLength is reduced by 3 so that
                // it covers the selector pairs plus the trailing bytes skipped below.
                inputPos += 5; inputRemaining -= 5; segmentLength -= 3;
                require(scanComponents >= 1 && scanComponents <= frameComponents
                    && segmentLength >= scanComponents << 1);
                for (int i = 0; i < scanComponents; i++) {
                  int scanCompId = inputData[inputPos] & 0xFF;
                  // component index is the position in the
                  // frame component list where this component was defined
                  scanOrder[i] = i;
                  for (int c = 0; c < frameComponents; c++) {
                    if (scanCompId == componentIds[c]) {
                      scanOrder[i] = c;
                      break;
                    }
                  }
                  int tableIds = inputData[inputPos + 1] & 0xFF;
                  // Both selectors must be below 4; the AC table id is offset by 4 to match the
                  // DHT packing.
                  require((tableIds >> 4) < 4 && (tableIds & 0x0F) < 4);
                  // DC table = high nibble, AC table = 4 + low nibble
                  huffTableIds[scanOrder[i] << 1] = tableIds >> 4;
                  huffTableIds[(scanOrder[i] << 1) + 1] = 4 + (tableIds & 0x0F);
                  inputPos += 2; inputRemaining -= 2; segmentLength -= 2;
                }
                // Each scan starts with zero predictors, an empty bit buffer and fresh row and MCU
                // counters.
                resetDcState();
                blockCounter = 0; scanIndex = 0; restartCount = 0; rowCounter = 0;
                initScanCounters();
                // The bytes after the selector pairs are skipped without being interpreted.
                inputPos += segmentLength; inputRemaining -= segmentLength;
                state = DECODING;
                continue;
              }

              case 0xDB: {
                // DQT - Quantization table
                if (inputRemaining < 4) { result = UNDERFLOW; continue; }
                int tableCount = ((inputData[inputPos + 2] & 0xFF) << 8) | (inputData[inputPos + 3] & 0xFF);
                if (inputRemaining < tableCount + 2) { result = UNDERFLOW; continue; } // not enough data
                inputPos += 4; inputRemaining -= 4; tableCount -= 2;
                while (tableCount > 0) {
                  // 1 if the precision nibble is non-zero
                  int is16bit = (inputData[inputPos] & 0xF0) | -(inputData[inputPos] & 0xF0);
                  is16bit = is16bit >>> 31;
                  int tableId = inputData[inputPos] & 0x0F;
                  require(tableId < quantTables.length);
                  inputPos++; inputRemaining--; tableCount--;
                  quantTables[tableId] = new int[64];
                  if (is16bit != 0) {
                    // 64 big-endian 16-bit values
                    for (int j = 0; j < 64; j++) {
                      // Entry j of the table is read from stream position zigzagOrder[j], so the
                      // table ends up in natural order while the stream stores it in zigzag order.
                      int z = zigzagOrder[j];
                      quantTables[tableId][j] = ((((inputData[inputPos + (z << 1)] & 0xFF) << 8) | (inputData[inputPos + (z << 1) + 1] & 0xFF)) * dequantScales[j]);
                    }
                    // Continues the loop over tables in the segment, skipping the 8-bit path.
                    inputPos += 128; inputRemaining -= 128; tableCount -= 128;
                    continue;
                  }
                  // 64 8-bit values
                  for (int j = 0; j < 64; j++) {
                    int z = zigzagOrder[j];
                    quantTables[tableId][j] = ((inputData[inputPos + z] & 0xFF) * dequantScales[j]);
                  }
                  inputPos += 64; inputRemaining -= 64; tableCount -= 64;
                }
                result = 0;
                continue;
              }

              case 0xDD:
                // DRI - restart interval
                if (inputRemaining < 4) return inputRemaining;
                // skipBytes starts as the segment length; after the six marker, length and
                // interval bytes are consumed, subtracting 4 leaves only bytes beyond the
                // interval, e.g. length 4 gives 0.
                skipBytes = ((inputData[inputPos + 2] & 0xFF) << 8) | (inputData[inputPos + 3] & 0xFF);
                if (inputRemaining < 6) return inputRemaining;
                restartInterval = ((inputData[inputPos + 4] & 0xFF) << 8) | (inputData[inputPos + 5] & 0xFF);
                // The MCU count toward the next restart begins again at zero.
                restartCount = 0;
                inputPos += 6; inputRemaining -= 6; skipBytes -= 4;
                continue;

              default:
                // Unknown marker - skip its segment
                if (inputRemaining < 4) return inputRemaining;
                // Any marker not handled above has its segment skipped by length, e.g. length 16
                // skips 14 more bytes after the 4 consumed here.
                skipBytes = ((inputData[inputPos + 2] & 0xFF) << 8) | (inputData[inputPos + 3] & 0xFF);
                inputPos += 4; inputRemaining -= 4; skipBytes -= 2;
                continue;
            }
          }
          continue;

        case READ_FRAME_COMPONENTS: {
          // All component triples must be present before any is read, so this state never stops
          // partway through.
          if (inputRemaining < frameComponents * 3) return inputRemaining;
          for (int i = 0; i < frameComponents; i++) {
            componentIds[i] = inputData[inputPos] & 0xFF;
            int samplingFactors = inputData[inputPos + 1] & 0xFF;
            int vs = samplingFactors & 0x0F;
            // The high nibble is the horizontal factor and the low nibble the vertical one.
            int hs = samplingFactors >>> 4;
            require(hs >= 1 && hs <= 4 && vs >= 1 && vs <= 4);
            if (hs > maxH) maxH = hs;
            if (vs > maxV) maxV = vs;
            hSampling[i] = hs;
            vSampling[i] = vs;
            // quantization table number
            quantIndex[i] = inputData[inputPos + 2] & 0xFF;
            require(quantIndex[i] < quantTables.length);
            inputPos += 3; inputRemaining -= 3; segmentLength -= 3;
          }
          // skip the rest of the segment
          if (segmentLength > 0) skipBytes = segmentLength;

          // Compute per-component block dimensions
          for (int i = 0; i < frameComponents; i++) {
            // Rounded-up blocks per row, e.g. width 100 with h 1 and maxH 2 gives (100+1)/2 = 50
            // samples and (50+7) >> 3 = 7 blocks.
            componentWidths[i] = ((imageWidth * hSampling[i] + maxH - 1) / maxH + 7) >> 3;
            // At full size a buffer holds one whole MCU row of this component; when downscaling it
            // holds only one MCU's blocks, as emitRows converts each MCU on its own.
            if (scaleShift == 0) {
              componentData[i] = new byte[64 * componentWidths[i] * vSampling[i]];
            } else {
              componentData[i] = new byte[64 * vSampling[i] * hSampling[i]];
            }
          }
          rowCounter = 0;
          if (frameComponents > 1) {
            // MCU block padding
            paddedWidth = (maxH << 3) * ((imageWidth + 8 * maxH - 1) / (maxH << 3));
            paddedHeight = (maxV << 3) * ((imageHeight + 8 * maxV - 1) / (maxV << 3));
          }
          state = READ_TABLES;
          continue;
        }

        case DECODING: {
          // Main MCU decoding loop
          short[] coefficients = new short[64];
          // One MCU of RGB pixels, maxV*8 rows by maxH*8 columns, created on first use.
          if (scaleShift != 0 && rgbBuffer == null) {
            rgbBuffer = new int[maxV * maxH << 6];
          }
          do {
            int comp = scanOrder[scanIndex];
            for (int i = 0; i < 64; i++) coefficients[i] = 0;

            // Decode one block; on failure the input and bit state are restored
            int savedRemaining = inputRemaining;
            int savedBitBuffer = bitBuffer;
            int savedBitCount = bitCount;
            int status;
            decodeBlock: {
              int dcLength = decodeSymbol(huffTableIds[comp << 1]);
              if (dcLength < 0) {
                // inputPos moves back by exactly the bytes consumed since the save, since both
                // fields changed together.
                inputPos -= savedRemaining - inputRemaining;
                inputRemaining = savedRemaining;
                bitBuffer = savedBitBuffer;
                bitCount = savedBitCount;
                status = dcLength;
              } else {
                int dcBits = readBits(dcLength);
                if (dcBits >= 0) {
                  // The DC symbol is a bit count; the extended difference is added to this
                  // component's predictor, e.g. length 3 and bits 010 give -5.
                  coefficients[0] = (short) (extend(dcLength, dcBits) + dcPredictor[comp]);
                  // AC coefficients
                  int acTable = huffTableIds[(comp << 1) + 1];
                  int k = 1;
                  while (k < 64) {
                    int symbol = decodeSymbol(acTable);
                    if (symbol < 0) {
                      inputPos -= savedRemaining - inputRemaining;
                      inputRemaining = savedRemaining;
                      bitBuffer = savedBitBuffer;
                      bitCount = savedBitCount;
                      status = symbol;
                      break decodeBlock;
                    }
                    // An AC symbol carries a zero run in its high nibble and a bit count in its
                    // low nibble, e.g. 0x32 skips 3 positions and reads 2 bits.
                    int size = symbol & 0x0F;
                    int run = symbol >> 4;
                    if (size != 0) {
                      int bits = readBits(size);
                      if (bits < 0) {
                        inputPos -= savedRemaining - inputRemaining;
                        inputRemaining = savedRemaining;
                        bitBuffer = savedBitBuffer;
                        bitCount = savedBitCount;
                        status = bits;
                        break decodeBlock;
                      }
                      k += run;
                      // Clamping keeps a run that would pass the end inside the 64-entry array.
                      if (k >= 64) k = 63;
                      coefficients[k] = (short) extend(size, bits);
                      k++;
                      continue;
                    }
                    // A zero size ends the block unless the run is 15, which skips 16 positions.
                    if (run != 15) break;
                    k += run;
                    k++;
                  }
                  // The predictor is updated only once the whole block has decoded, so a
                  // rolled-back block leaves it unchanged.
                  dcPredictor[comp] = coefficients[0];
                  status = 0;
                } else {
                  inputPos -= savedRemaining - inputRemaining;
                  inputRemaining = savedRemaining;
                  bitBuffer = savedBitBuffer;
                  bitCount = savedBitCount;
                  status = dcBits;
                }
              }
            }
            // Decoding failures are always UNDERFLOW, so leaving the main loop returns the
            // unconsumed byte count.
            if (status != 0) {
              result = status;
              continue mainLoop;
            }

            // inverse DCT into the component buffer
            int tableOffset = blocksDecoded[comp] / (vSampling[comp] * hSampling[comp]);
            int blockInRow = blocksDecoded[comp] % (vSampling[comp] * hSampling[comp]);
            int blockColumn = hSampling[comp] * tableOffset + blockInRow % hSampling[comp];

            // Blocks in the padding past the component's last block column are counted but not
            // transformed.
            if (blockColumn < componentWidths[comp]) {
              if (scaleShift == 0) {
                // Pixel x is blockColumn*8 and pixel row is block row*8 in a buffer whose stride
                // is componentWidths*8.
                int compPixelOffset = (blockColumn + ((blockInRow / hSampling[comp] * componentWidths[comp]) << 3)) << 3;
                idctBlock(comp, coefficients, componentData[comp], compPixelOffset, componentWidths[comp] << 3);
              } else {
                // The same placement inside a single-MCU buffer whose stride is h*8 pixels.
                int compPixelOffset1 = blockInRow / hSampling[comp] * (hSampling[comp] << 6) + ((blockInRow % hSampling[comp]) << 3);
                idctBlock(comp, coefficients, componentData[comp], compPixelOffset1, hSampling[comp] << 3);
              }
            }

            blocksDecoded[comp]++;
            blocksLeftInRow--;

            // Downscaled path: copy every 2^scaleShift-th pixel of the finished MCU
            if (blocksLeftInRow % blocksPerMcu == 0 && scaleShift != 0) {
              emitRows(true);
              int px = pixelOffset % imageWidth;
              int py = pixelOffset / imageWidth;
              int sx = px >> scaleShift;
              int sy;
              // emitRows has set pixelOffset to the MCU's top-left image position, which is scaled
              // here to its place in outputPixels.
              int target = (sy = py >> scaleShift) * scaledWidth + sx;
              int source = 0;
              // Copies 2^scaleShift-th rows up to the MCU height or the bottom of the scaled
              // image, whichever comes first.
              for (int r = 0; r < maxV << 3 >> scaleShift && r + sy < scaledHeight; r++) {
                for (int c = 0; c < rowLength >> scaleShift; c++) {
                  outputPixels[target + c] = rgbBuffer[source + (c << scaleShift)];
                }
                target += scaledWidth;
                // The source skips 2^scaleShift rows of the MCU buffer, whose stride is maxH*8.
                source += maxH << 3 << scaleShift;
              }
              // -1 tells emitRows to record the position of the next MCU.
              pixelOffset = -1;
            }

            // At the end of an MCU row the full-size path converts the whole row into
            // outputPixels.
            if (blocksLeftInRow == 0) {
              if (scaleShift == 0) emitRows(false);
              rowCounter++;
              // Interleaved scans end after paddedHeight / (8*maxV) MCU rows; single-component
              // scans after the component's rounded-up block rows.
              if (scanComponents > 1 && rowCounter >= paddedHeight / (8 * maxV)
                  || scanComponents == 1 && rowCounter >= ((vSampling[comp] * imageHeight + maxV - 1) / maxV + 7) >> 3) {
                // scan finished, go back to marker parsing
                state = READ_TABLES;
                result = 0;
                continue mainLoop;
              }
              // Resets the per-row block counters for the next MCU row.
              initScanCounters();
            }

            blockCounter++;
            // In a single-component scan every block is its own MCU, so the scan index advances
            // after each block.
            if (blockCounter >= vSampling[comp] * hSampling[comp] || scanComponents == 1) {
              blockCounter = 0;
              scanIndex++;
              if (scanIndex >= scanComponents) {
                scanIndex = 0;
                restartCount++;
              }
            }
          } while (restartCount != restartInterval || restartInterval <= 0);
          restartCount = 0;
          // After a restart the DC predictors start again and buffered padding bits are dropped.
          resetDcState();
          state = FIND_RESTART;
          result = 0;
          continue;
        }

        case FIND_RESTART:
          // Find restart marker: scan forward for 0xFF followed by 0xD0-0xD7
          while (state == FIND_RESTART) {
            if (inputRemaining < 2) return inputRemaining;
            // A 0xFF followed by zero is stuffed data and is passed over; any other pair is a
            // marker.
            if ((inputData[inputPos] & 0xFF) == 0xFF && inputData[inputPos + 1] != 0) {
              int mk = inputData[inputPos + 1] & 0xFF;
              if (mk >= 0xD0 && mk <= 0xD7) {
                state = DECODING;
                inputPos += 2; inputRemaining -= 2;
                continue;
              }
              // Not a restart marker - end of scan
              state = READ_TABLES;
              continue;
            }
            inputPos++; inputRemaining--;
          }
          continue;

        case FINAL:
          return 0;

        default:
          continue;
      }
    }
    if (result == UNDERFLOW) return inputRemaining;
    return result;
  }

  /**
   * Maps a value of n bits to its signed difference: values below 2^(n-1) are negative, e.g. n 3
   * and val 2 give 2 - 8 + 1 = -5. For n 0 the shift gives Integer.MIN_VALUE, so 0 is returned
   * unchanged.
   */
  private static int extend(int n, int val) {
    if (val < (1 << (n - 1))) return val + (-1 << n) + 1;
    return val;
  }

  /**
   * The low 8 bits of v are dropped before the multiply, so e.g. scaleFixed(1000, 362) is 3 * 362
   * = 1086.
   */
  private static int scaleFixed(int v, int c) { return (v >> 8) * c; }

  private static void require(boolean valid) {
    if (!valid) throw new IllegalArgumentException("Corrupt JPEG data");
  }

  // Bit-by-bit Huffman decode for codes not resolved by the lookup table
  private int decodeSymbolSlow(int table, int startLength) {
    // Reads startLength bits as a code, then appends one bit at a time while the code is above the
    // largest code of its length. For example, with maxCode -1 at length 1 and 1 at length 2, bits
    // 01 stop at length 2. The value index is then that length's offset plus the code's distance
    // from its first code.
    int len = startLength - 1;
    int code;
    if ((code = readBits(startLength)) < 0) {
      return code;
    }
    int bit;
    for (; len < 16 && code > huffMaxCode[table][len]; code = code << 1 | bit) {
      len++;
      if ((bit = readBits(1)) < 0) {
        return bit;
      }
    }
    int index = huffCodeOffset[table][len] + (code - huffValPtr[table][len]);
    return huffValues[table][index] & 0xFF;
  }

  private void initScanCounters() {
    if (scanComponents == 1) {
      int comp = scanOrder[scanIndex];
      // A single-component row is the component's own rounded-up block count, with each block
      // counted as one MCU.
      blocksLeftInRow = ((hSampling[comp] * imageWidth + maxH - 1) / maxH + 7) >> 3;
      blocksDecoded[scanOrder[scanIndex]] = 0;
      blocksPerMcu = 1;
      return;
    }
    blocksLeftInRow = 0;
    for (int i = 0; i < scanComponents; i++) {
      blocksLeftInRow += vSampling[scanOrder[i]] * hSampling[scanOrder[i]];
      blocksDecoded[scanOrder[i]] = 0;
    }
    blocksPerMcu = blocksLeftInRow;
    // Blocks per MCU times MCUs per row, e.g. 4:2:0 gives 4+1+1 = 6 blocks and a 112-pixel padded
    // width with maxH 2 gives 7 MCUs, so 42 blocks.
    blocksLeftInRow *= paddedWidth / (8 * maxH);
  }

  // Refill the bit buffer, stopping at markers (0xFF not followed by a stuffed 0x00)
  private void fillBits() {
    // Keeps refilling while a whole byte still fits below the valid bits, so at most 32 bits are
    // held.
    while (bitCount <= 24 && inputRemaining > 0) {
      int value;
      // 0xFF followed by 0 is a literal 0xFF whose stuffed zero is dropped; a 0xFF at the end of
      // input or before another byte stops the refill.
      if ((value = inputData[inputPos] & 0xFF) == 0xFF) {
        if (inputRemaining < 2 || inputData[inputPos + 1] != 0) {
          return;
        }
        inputPos++;
        inputRemaining--;
      }
      inputPos++;
      inputRemaining--;
      // The byte lands just below the valid bits, e.g. with 5 bits held it is shifted left by 19
      // into bits 26..19.
      bitBuffer |= value << 24 - bitCount;
      bitCount += 8;
    }
  }

  /**
   * Loaded once under the class lock; clampLut serves as the loaded flag, and because it is
   * assigned before reading, a later call returns at once even if an earlier read failed.
   */
  private static synchronized void loadTables() {
    if (clampLut != null) return;
    DataInputStream dis = null;
    try {
      dis = Page.openResource(1);
      clampLut = new short[768];
      crTable = new short[256];
      cbTable = new short[256];
      zigzagOrder = new int[64];
      dequantScales = new int[64];
      // each table is stored delta-encoded
      short v = 0;
      // Each entry is the running sum of the stored shorts, e.g. deltas 3, 1, 1 give 3, 4, 5.
      for (int i = 0; i < 768; i++) { v += dis.readShort(); clampLut[i] = v; }
      v = 0;
      for (int i = 0; i < 256; i++) { v += dis.readShort(); crTable[i] = v; }
      v = 0;
      for (int i = 0; i < 256; i++) { v += dis.readShort(); cbTable[i] = v; }
      v = 0;
      for (int i = 0; i < 64; i++) { v += dis.readShort(); zigzagOrder[i] = v; }
      v = 0;
      for (int i = 0; i < 64; i++) { v += dis.readShort(); dequantScales[i] = v; }
    } catch (Throwable t) {
      // tables stay as far as they were read
    }
    // The stream is closed whether or not reading finished.
    Messenger.closeQuietly(dis);
  }

  /**
   * Arrays are sized for up to 3 components and 4 quantization tables, and there are 16 Huffman
   * slots, enough for any id the DHT packing can form (at most 15).
   */
  public JpegDecoder() {
    hSampling = new int[3];
    componentWidths = new int[3];
    scanOrder = new int[3];
    blocksDecoded = new int[3];
    componentData = new byte[3][];
    huffTableIds = new int[6];
    huffMaxCode = new int[16][];
    huffValPtr = new int[16][];
    huffCodeOffset = new short[16][];
    huffValues = new byte[16][];
    huffLookup = new byte[16][];
    dcPredictor = new short[3];
    quantIndex = new int[3];
    quantTables = new int[4][];
    pixelOffset = -1;

    // Static tables are loaded before any decode call needs them for zigzag order, dequantization
    // and colour conversion.
    loadTables();

    for (int i = 0; i < 3; i++) {
      componentData[i] = null;
      huffMaxCode[i] = null;
      huffValPtr[i] = null;
      huffCodeOffset[i] = null;
      huffValues[i] = null;
      huffLookup[i] = null;
    }
  }

  // Convert the current MCU row from YCbCr (or gray) to RGB, into rgbBuffer when downscaled, else into outputPixels
  private void emitRows(boolean downscaled) {
    // Converts the samples just decoded to RGB rows, up to imageHeight, either a whole MCU row
    // into outputPixels or one MCU into rgbBuffer.
    int rowsPerMcu;
    // The MCU row's first image row, e.g. maxV 2 and rowCounter 3 give 48.
    int firstRow = (rowsPerMcu = maxV << 3) * rowCounter;
    // fixed-point (11 fractional bits) sample positions and steps per component
    int[] rowPosition = new int[3];
    int[] rowStep = new int[3];
    int[] columnPosition = new int[3];
    int[] columnStep = new int[3];
    if (frameComponents == 3) {
      rowPosition[0] = 0;
      // Component rows advance v/maxV per output row in 11-bit fixed point, e.g. v 1 and maxV 2
      // give 1024, so each chroma row serves two output rows.
      rowStep[0] = (vSampling[0] << 11) / maxV;
      columnStep[0] = (hSampling[0] << 11) / maxH;
      rowPosition[1] = 0;
      rowStep[1] = (vSampling[1] << 11) / maxV;
      columnStep[1] = (hSampling[1] << 11) / maxH;
      rowPosition[2] = 0;
      rowStep[2] = (vSampling[2] << 11) / maxV;
      columnStep[2] = (hSampling[2] << 11) / maxH;
    }
    if (!downscaled) {
      rowLength = imageWidth;
    } else {
      // The last MCU of a row uses only the leftover width, e.g. width 100 with maxH 2 gives 100 %
      // 16 = 4; an exact multiple gives a full MCU width.
      rowLength = blocksLeftInRow == 0 ? imageWidth % (maxH << 3) : maxH << 3;
      if (rowLength == 0) {
        rowLength = maxH << 3;
      }
    }
    int[] target = downscaled ? rgbBuffer : outputPixels;
    for (int row = 0; row < rowsPerMcu; row++) {
      if (firstRow + row < imageHeight && frameComponents == 1) {
        // grayscale: the one component is the gray level
        int out = downscaled ? row << 3 : (firstRow + row) * imageWidth;
        if (downscaled && pixelOffset == -1) {
          // Records the x of the block just finished, e.g. 13 block columns with 10 left gives
          // block 2 and x 16.
          pixelOffset = (firstRow + row) * imageWidth + (componentWidths[0] - blocksLeftInRow - 1 << 3);
        }
        for (int x = 0; x < rowLength; x++) {
          // Multiplying by 0x10101 copies the gray byte into red, green and blue, e.g. 0x80 gives
          // 0x808080.
          target[out++] = (componentData[0][row * (downscaled ? 8 : componentWidths[0] << 3) + x] & 0xFF) * 0x10101;
        }
      }
      if (firstRow + row < imageHeight && frameComponents == 3) {
        int out = (firstRow + row) * imageWidth;
        if (downscaled) {
          // The MCU's x is measured back from the padded width: after the first of 42 blocks with
          // 6 per MCU and width 112, 36 / 6 + 1 = 7 MCUs gives 112 - 112 = 0.
          int start = out + paddedWidth - ((blocksLeftInRow / blocksPerMcu + 1) * maxH << 3);
          if (pixelOffset == -1) {
            pixelOffset = start;
          }
          out = row * maxH << 3;
        }
        // Offsets of the source row in each component buffer, whose stride is h*8 in an MCU buffer
        // or componentWidths*8 in a row buffer.
        int yOffset = (rowPosition[0] >> 11) * (downscaled ? hSampling[0] << 3 : componentWidths[0] << 3);
        rowPosition[0] += rowStep[0];
        columnPosition[0] = 0;
        int cbOffset = (rowPosition[1] >> 11) * (downscaled ? hSampling[1] << 3 : componentWidths[1] << 3);
        rowPosition[1] += rowStep[1];
        columnPosition[1] = 0;
        int crOffset = (rowPosition[2] >> 11) * (downscaled ? hSampling[2] << 3 : componentWidths[2] << 3);
        rowPosition[2] += rowStep[2];
        columnPosition[2] = 0;
        // When luma has twice the horizontal samples of each chroma component, each chroma pair
        // and its red, green and blue offsets serve two adjacent pixels.
        if (hSampling[0] == 2 && hSampling[1] == 1 && hSampling[2] == 1) {
          // two luma samples share one chroma pair
          for (int x = 0; x < rowLength >> 1; x++) {
            int luma = componentData[0][yOffset + (x << 1)] & 0xFF;
            int cb = componentData[1][cbOffset + x] & 0xFF;
            int cr = componentData[2][crOffset + x] & 0xFF;
            short redDelta = crTable[cr];
            short blueDelta = cbTable[cb];
            cb -= 128;
            cr -= 128;
            // Green is rounded fixed point with 11 fractional bits on centred chroma; 705/2048 and
            // 1463/2048 are about 0.344 and 0.714.
            int greenDelta = 705 * cb + 1463 * cr + 1024 >> 11;
            // The +256 bias lets sums from -256 up to 511 index the 768-entry clamp table.
            short red = clampLut[luma + redDelta + 256];
            short green = clampLut[luma - greenDelta + 256];
            short blue = clampLut[luma + blueDelta + 256];
            target[out++] = red << 16 | green << 8 | blue;
            int luma2 = componentData[0][yOffset + (x << 1) + 1] & 0xFF;
            short red2 = clampLut[luma2 + redDelta + 256];
            short green2 = clampLut[luma2 - greenDelta + 256];
            short blue2 = clampLut[luma2 + blueDelta + 256];
            target[out++] = red2 << 16 | green2 << 8 | blue2;
          }
          // An odd width leaves one pixel after the pairs in the last MCU of a row; it takes its
          // chroma from half its column.
          if ((imageWidth & 1) != 0 && blocksLeftInRow == 0) {
            // odd width: last pixel of the row
            int lastColumn = downscaled ? 8 * maxH : imageWidth;
            int luma = componentData[0][yOffset + lastColumn - 1] & 0xFF;
            int cb = componentData[1][cbOffset + (lastColumn - 1 >> 1)] & 0xFF;
            int cr = componentData[2][crOffset + (lastColumn - 1 >> 1)] & 0xFF;
            short blue = clampLut[luma + cbTable[cb] + 256];
            cb -= 128;
            cr -= 128;
            short green = clampLut[luma - (705 * cb + 1463 * cr + 1024 >> 11) + 256];
            target[out] = clampLut[luma + crTable[cr + 128] + 256] << 16 | green << 8 | blue;
          }
        } else if (hSampling[0] == 1 && hSampling[1] == 1 && hSampling[2] == 1) {
          // With equal horizontal factors each luma sample has its own chroma sample at the same
          // column.
          for (int x = 0; x < rowLength; x++) {
            int luma = componentData[0][yOffset + x] & 0xFF;
            int cb = componentData[1][cbOffset + x] & 0xFF;
            int cr = componentData[2][crOffset + x] & 0xFF;
            short blue = clampLut[luma + cbTable[cb] + 256];
            cb -= 128;
            cr -= 128;
            short green = clampLut[luma - (705 * cb + 1463 * cr + 1024 >> 11) + 256];
            short red = clampLut[luma + crTable[cr + 128] + 256];
            target[out++] = red << 16 | green << 8 | blue;
          }
        } else {
          // generic sampling factors
          for (int x = 0; x < rowLength; x++) {
            // Columns step per component at h/maxH in 11-bit fixed point, e.g. 1024 repeats each
            // chroma column twice.
            int yColumn = columnPosition[0] >> 11;
            columnPosition[0] += columnStep[0];
            int luma = componentData[0][yOffset + yColumn] & 0xFF;
            int cbColumn = columnPosition[1] >> 11;
            columnPosition[1] += columnStep[1];
            int cb = componentData[1][cbOffset + cbColumn] & 0xFF;
            int crColumn = columnPosition[2] >> 11;
            columnPosition[2] += columnStep[2];
            int cr = componentData[2][crOffset + crColumn] & 0xFF;
            short blue = clampLut[luma + cbTable[cb] + 256];
            cb -= 128;
            cr -= 128;
            short green = clampLut[luma - (705 * cb + 1463 * cr + 1024 >> 11) + 256];
            short red = clampLut[luma + crTable[cr + 128] + 256];
            target[out++] = red << 16 | green << 8 | blue;
          }
        }
      }
    }
  }

  /**
   * Called at frame start, scan start and each restart, where the predictors and bit alignment
   * begin again.
   */
  private void resetDcState() {
    for (int i = 0; i < 3; i++) {
      dcPredictor[i] = 0;
    }
    bitBuffer = 0;
    bitCount = 0;
  }

  /**
   * Takes the top count bits, e.g. with bitBuffer 0xA0000000 readBits(3) gives 5. A count of 0
   * returns 0 without touching the input; too few bits even after refilling returns UNDERFLOW with
   * nothing consumed.
   */
  private int readBits(int count) {
    if (count == 0) {
      return 0;
    }
    if (bitCount < count) {
      fillBits();
      if (bitCount < count) {
        return UNDERFLOW;
      }
    }
    int value = bitBuffer >>> 32 - count;
    bitBuffer <<= count;
    bitCount -= count;
    return value;
  }

  /**
   * Uses the 8-bit table when at least 8 bits are buffered; near a marker or the end of input it
   * falls back to bit-by-bit decoding from length 1.
   */
  private int decodeSymbol(int table) {
    if (bitCount < 8) {
      fillBits();
      if (bitCount < 8) {
        return decodeSymbolSlow(table, 1);
      }
    }
    int peek = bitBuffer >>> 24;
    byte codeLength;
    // A length of 9 means no code of at most 8 bits matches the prefix, so the slow path starts at
    // 9 bits.
    if ((codeLength = huffLookup[table][peek]) <= 8) {
      bitBuffer <<= codeLength;
      bitCount -= codeLength;
      return huffLookup[table][256 + peek] & 0xFF;
    }
    return decodeSymbolSlow(table, 9);
  }

  // Dequantize and inverse DCT one 8x8 block into output
  private void idctBlock(int comp, short[] coef, byte[] output, int outPos, int stride) {
    // Takes coefficients in stream order, dequantizes them through zigzagOrder, runs columns then
    // rows, and writes 8 rows of 8 clamped bytes stride apart from outPos.
    int[] work = new int[64];
    int i = 0;

    // Column pass
    while (i < 8) {
      // A column whose AC terms are all zero transforms to its dequantized DC value in every row.
      if (coef[zigzagOrder[i + 8]] == 0 && coef[zigzagOrder[i + 16]] == 0 && coef[zigzagOrder[i + 24]] == 0 &&
          coef[zigzagOrder[i + 32]] == 0 && coef[zigzagOrder[i + 40]] == 0 && coef[zigzagOrder[i + 48]] == 0 && coef[zigzagOrder[i + 56]] == 0) {
        int dc = coef[zigzagOrder[i]] * quantTables[quantIndex[comp]][i];
        work[i] = dc;  work[i + 8] = dc;  work[i + 16] = dc;  work[i + 24] = dc;
        work[i + 32] = dc;  work[i + 40] = dc;  work[i + 48] = dc;  work[i + 56] = dc;
        i++;
        continue;
      }
      work[i] = coef[zigzagOrder[i]] * quantTables[quantIndex[comp]][i];
      work[i + 8] = coef[zigzagOrder[i + 8]] * quantTables[quantIndex[comp]][i + 8];
      work[i + 16] = coef[zigzagOrder[i + 16]] * quantTables[quantIndex[comp]][i + 16];
      work[i + 24] = coef[zigzagOrder[i + 24]] * quantTables[quantIndex[comp]][i + 24];
      work[i + 32] = coef[zigzagOrder[i + 32]] * quantTables[quantIndex[comp]][i + 32];
      work[i + 40] = coef[zigzagOrder[i + 40]] * quantTables[quantIndex[comp]][i + 40];
      work[i + 48] = coef[zigzagOrder[i + 48]] * quantTables[quantIndex[comp]][i + 48];
      work[i + 56] = coef[zigzagOrder[i + 56]] * quantTables[quantIndex[comp]][i + 56];

      // butterfly constants are fixed-point with 8 fractional bits
      int t0 = work[i];
      int t1 = work[i + 32];
      int t2 = work[i + 16] - work[i + 48];
      int t3 = work[i + 16] + work[i + 48];
      int t4 = t0 - t1;
      // 362/256, 196/256, 277/256 and 669/256 are about 1.414, 0.766, 1.082 and 2.613.
      int t5 = scaleFixed(t2, 362) - t3;
      int t6 = t4 - t5;
      int t7 = t4 + t5;
      int t8 = t0 + t1;
      int t9 = t8 - t3;
      int t10 = t8 + t3;
      int t11 = work[i + 40] - work[i + 24];
      int t12 = work[i + 8] + work[i + 56];
      int t13 = work[i + 24] + work[i + 40];
      int t14 = t12 + t13;
      int t15 = scaleFixed(t12 - t13, 362);
      int t16 = work[i + 8] - work[i + 56];
      int t17 = scaleFixed(t11 + t16, 196);
      int t18 = scaleFixed(-t11, 277) - t17;
      int t19 = scaleFixed(t16, 669) - t17 - t14;
      int t20 = t19 - t15;
      int t21 = t18 - t20;
      work[i]      = t10 + t14;
      work[i + 8]  = t7 + t19;
      work[i + 16] = t6 - t20;
      work[i + 24] = t9 - t21;
      work[i + 32] = t9 + t21;
      work[i + 40] = t6 + t20;
      work[i + 48] = t7 - t19;
      work[i + 56] = t10 - t14;
      i++;
    }

    // Row pass
    for (i = 0; i < 64; i += 8) {
      // A row with all AC terms zero gives one value for all 8 pixels, which skips the
      // butterflies.
      if (work[i + 1] == 0 && work[i + 2] == 0 && work[i + 3] == 0 && work[i + 4] == 0 &&
          work[i + 5] == 0 && work[i + 6] == 0 && work[i + 7] == 0) {
        // Fast path: row is flat, output DC value for all 8 pixels
        byte dcVal = (byte) clampLut[(work[i] + 1024 >> 11) + 128 + 256];
        output[outPos] = dcVal;  output[outPos + 1] = dcVal;
        output[outPos + 2] = dcVal;  output[outPos + 3] = dcVal;
        output[outPos + 4] = dcVal;  output[outPos + 5] = dcVal;
        output[outPos + 6] = dcVal;  output[outPos + 7] = dcVal;
      } else {
        int t0 = work[i];
        int t1 = work[i + 4];
        int t2 = work[i + 2] - work[i + 6];
        int t3 = work[i + 2] + work[i + 6];
        int t4 = t0 - t1;
        int t5 = scaleFixed(t2, 362) - t3;
        int t6 = t4 - t5;
        int t7 = t4 + t5;
        int t8 = t0 + t1;
        int t9 = t8 - t3;
        int t10 = t8 + t3;
        int t11 = work[i + 5] - work[i + 3];
        int t12 = work[i + 1] + work[i + 7];
        int t13 = work[i + 3] + work[i + 5];
        int t14 = t12 + t13;
        int t15 = scaleFixed(t12 - t13, 362);
        int t16 = work[i + 1] - work[i + 7];
        int t17 = scaleFixed(t11 + t16, 196);
        int t18 = scaleFixed(-t11, 277) - t17;
        int t19 = scaleFixed(t16, 669) - t17 - t14;
        int t20 = t19 - t15;
        int t21 = t18 - t20;

        // Write pixels, rounding and clamping through the lookup table
        output[outPos] = (byte) clampLut[(t10 + t14 + 1024 >> 11) + 128 + 256];
        // Each result is rounded and divided by 2048, shifted up by 128 and clamped; e.g. 4096
        // gives (4096+1024) >> 11 = 2, so table index 2+128+256.
        output[outPos + 1] = (byte) clampLut[(t7 + t19 + 1024 >> 11) + 128 + 256];
        output[outPos + 2] = (byte) clampLut[(t6 - t20 + 1024 >> 11) + 128 + 256];
        output[outPos + 3] = (byte) clampLut[(t9 - t21 + 1024 >> 11) + 128 + 256];
        output[outPos + 4] = (byte) clampLut[(t9 + t21 + 1024 >> 11) + 128 + 256];
        output[outPos + 5] = (byte) clampLut[(t6 + t20 + 1024 >> 11) + 128 + 256];
        output[outPos + 6] = (byte) clampLut[(t7 - t19 + 1024 >> 11) + 128 + 256];
        output[outPos + 7] = (byte) clampLut[(t10 - t14 + 1024 >> 11) + 128 + 256];
      }
      // Moves down one output row, which is componentWidths*8 or h*8 bytes depending on the
      // buffer.
      outPos += stride;
    }
  }

}
