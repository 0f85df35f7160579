/*
 * Decodes one VP8 key frame into an array of opaque ARGB pixels. decode checks the 10-byte frame
 * header, creates a decoder sized to the frame and calls run, which reads the frame header from
 * the first partition with the boolean decoder. macroblocks then reads each macroblock's modes
 * from that same partition and its coefficient tokens from the token partitions, and reconstructs
 * each macroblock into the bordered Y, U and V planes in raster order. Once every macroblock is
 * done, loopFilter smooths block edges using the per-macroblock levels and inner flags saved
 * during decoding, and toArgb upsamples the chroma and converts to RGB. All instance state is
 * filled by a single run, and decode builds a new instance on each call.
 */
package fr.jalronor.blockedit.client.draw;

import java.io.IOException;
import java.util.Arrays;

/** Décodeur VP8 minimal pour les images clé (trames I) : décodeur booléen, partitions, modes d'intra,
 *  prédiction, transformées inverses et filtre de boucle (simple ou normal). */
final class Vp8Decoder {

    // ---------------- Modes ----------------
    private static final int DC_PRED = 0;
    /**
     * Luma mode values 0..4 are the leaves that tree decoding returns for the whole macroblock.
     * B_PRED means each 4x4 subblock carries its own mode.
     */
    private static final int V_PRED = 1;
    private static final int H_PRED = 2;
    private static final int TM_PRED = 3;
    private static final int B_PRED = 4;

    /**
     * Subblock mode codes must stay within 0..9, because the key-frame subblock probability table
     * is indexed by (above * 10 + left) * 9.
     */
    private static final int B_DC = 0;
    private static final int B_TM = 1;
    private static final int B_VE = 2;
    private static final int B_HE = 3;
    private static final int B_LD = 4;
    private static final int B_RD = 5;
    private static final int B_VR = 6;
    private static final int B_VL = 7;
    private static final int B_HD = 8;
    private static final int B_HU = 9;

    // ---------------- Tables d'arbres ----------------
    private static final int[] KF_YMODE_TREE = {-B_PRED, 2, 4, 6, -DC_PRED, -V_PRED, -H_PRED, -TM_PRED};
    /**
     * Trees are arrays of pairs: a positive entry is the index of the next pair, and a
     * non-positive entry is a negated leaf. The pair starting at index i uses probs[i >> 1], so
     * this four-node tree needs four probabilities. A leaf value of 0 is stored as 0, and the walk
     * stops on it because it is not positive.
     */
    private static final int[] KF_YMODE_PROB = {145, 156, 163, 128};

    /**
     * Three internal nodes, so three probabilities.
     */
    private static final int[] UV_MODE_TREE = {-DC_PRED, 2, -V_PRED, 4, -H_PRED, -TM_PRED};
    private static final int[] KF_UV_MODE_PROB = {142, 114, 183};

    /**
     * Eighteen entries make nine internal nodes, which is why each (above, left) context takes
     * nine consecutive probabilities.
     */
    private static final int[] BMODE_TREE = {-B_DC, 2, -B_TM, 4, -B_VE, 6, 8, 12,
            -B_HE, 10, -B_RD, -B_VR, -B_LD, 14, -B_VL, 16, -B_HD, -B_HU};

    /**
     * A depth-two tree: segmentProbs[0] picks the left or right pair, then [1] chooses between
     * segments 0 and 1, or [2] between segments 2 and 3.
     */
    private static final int[] SEGMENT_TREE = {2, 4, -0, -1, -2, -3};

    /**
     * EOB is given 11, outside the token values 0..10, so it can be a leaf of the same tree. ZERO
     * is 0, which ends the walk like any other leaf.
     */
    private static final int EOB = 11;
    private static final int ZERO = 0;
    /**
     * Twenty-two entries give eleven internal nodes, matching the eleven probabilities per (type,
     * band, context). Leaves 1..4 are literal magnitudes and 5..10 are categories with extra bits.
     */
    private static final int[] COEFF_TREE = {-EOB, 2, -ZERO, 4, -1, 6, 8, 12, -2, 10, -3, -4, 14, 16, -5, -6,
            18, 20, -7, -8, -9, -10};

    // Catégories d'extra-bits (CAT1..CAT6), et leur base de valeur.
    private static final int[][] PCAT = {
            {159}, {165, 145}, {173, 148, 140}, {176, 155, 140, 135}, {180, 157, 141, 134, 130},
            {254, 254, 243, 230, 196, 177, 153, 140, 133, 130, 129}};
    /**
     * Smallest magnitude of each category, to which the extra bits are added MSB first. For
     * example, token 7 is CAT3: it reads three bits with probabilities 173, 148 and 140 and yields
     * 11..18.
     */
    private static final int[] CAT_BASE = {5, 7, 11, 19, 35, 67};

    /**
     * Maps the scan index of a coefficient to one of eight bands, the second dimension of
     * coeffProbs.
     */
    private static final int[] BANDS = {0, 1, 2, 3, 6, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 7};
    /**
     * Maps a scan index to a raster position in the 4x4 block. For example, the third coefficient
     * read (i = 2) lands at index 4, which is row 1, column 0.
     */
    private static final int[] ZIGZAG = {0, 1, 4, 8, 5, 2, 3, 6, 9, 12, 13, 10, 7, 11, 14, 15};

    /** Types de bloc pour le décodage des coefficients. */
    private static final int TYPE_Y_AFTER_Y2 = 0;
    /**
     * These values index the first dimension of coeffProbs. Luma blocks of a macroblock that has a
     * Y2 block use type 0 and start at scan index 1.
     */
    private static final int TYPE_Y2 = 1;
    private static final int TYPE_UV = 2;
    private static final int TYPE_Y = 3;

    private final int width;
    private final int height;
    /**
     * Macroblock counts round up, so a width of 33 gives mbw = 3. Pixels beyond width and height
     * are decoded but never read by toArgb.
     */
    private final int mbw;
    private final int mbh;

    /**
     * One left border column, then 16 * mbw pixels, then four extra columns. reconstruct fills
     * those extra columns with the above-right pixels of the last macroblock in a row.
     */
    private final int yStride;
    private final int uvStride;
    // Les plans sont alloués avec une bordure (ligne 0 / colonne 0) : la première ligne porte 127
    // et la première colonne 129, valeurs utilisées par le prédicteur quand il n'y a pas de bloc voisin.
    private final int[] yPlane;
    private final int[] uPlane;
    private final int[] vPlane;

    // ---------------- Boolean decoder (décodeur arithmétique binaire) ----------------
    private static final class Bool {
        /**
         * All four tree and literal reads funnel through read, which consumes this buffer from pos
         * up to end.
         */
        private final byte[] data;
        private int pos;
        private final int end;
        /**
         * A 16-bit window on the arithmetic-coded stream, compared against split << 8.
         */
        private int value;
        /**
         * Kept in 128..255 after every read by the normalisation loop.
         */
        private int range = 255;
        /**
         * Counts the shifts since the last byte was loaded; a new byte is ORed into the low bits
         * every eight shifts.
         */
        private int bitCount;

        /**
         * end is clipped to the array length, and next returns 0 past it. A truncated partition
         * therefore decodes as a stream of zero bytes instead of throwing.
         */
        Bool(byte[] data, int start, int end) {
            this.data = data;
            this.end = Math.min(end, data.length);
            this.pos = start;
            // Deux octets d'amorçage.
            this.value = (next() << 8) | next();
        }

        private int next() {
            return pos < end ? data[pos++] & 0xFF : 0;
        }

        /**
         * prob is the chance, out of 256, that the bit is 0. For example, with range 255 and prob
         * 128, split = 1 + (254 * 128 >> 8) = 128. A value of at least 32768 gives bit 1, range
         * 127 and value - 32768, and one normalising shift then brings range back to 254.
         */
        boolean read(int prob) {
            int split = 1 + (((range - 1) * prob) >> 8);
            int bigsplit = split << 8;
            boolean bit;
            if (value >= bigsplit) {
                bit = true;
                range -= split;
                value -= bigsplit;
            } else {
                bit = false;
                range = split;
            }
            // Shifting value together with range keeps their scale aligned, so the next split is
            // compared against the right bits.
            while (range < 128) {
                value <<= 1;
                range <<= 1;
                if (++bitCount == 8) {
                    bitCount = 0;
                    value |= next();
                }
            }
            return bit;
        }

        /**
         * Reads n equiprobable bits, most significant first. For example, bits 1, 0, 1 give 5.
         */
        int literal(int n) {
            int v = 0;
            while (n-- > 0) v = (v << 1) | (read(128) ? 1 : 0);
            return v;
        }

        /**
         * The magnitude comes first, then a sign bit where 1 means negative, so signed(4) covers
         * -15..15.
         */
        int signed(int n) {
            int v = literal(n);
            return read(128) ? -v : v;
        }

        /**
         * Each step reads one bit with the probability of the current pair (probs[probOffset +
         * i/2]) and follows the chosen entry until a leaf, then returns the negated leaf.
         * probOffset selects the probability set for the context.
         */
        int tree(int[] tree, int[] probs, int probOffset) {
            int i = 0;
            do {
                i = tree[i + (read(probs[probOffset + (i >> 1)]) ? 1 : 0)];
            } while (i > 0);
            return -i;
        }

        /**
         * Same walk for the short[] coefficient probabilities.
         */
        int tree(int[] tree, short[] probs, int probOffset) {
            int i = 0;
            do {
                i = tree[i + (read(probs[probOffset + (i >> 1)]) ? 1 : 0)];
            } while (i > 0);
            return -i;
        }
    }

    // ---------------- État de niveau image ----------------
    private final short[] coeffProbs = new short[4 * 8 * 3 * 11];

    // Quantification (par segment).
    private int[][] dequant;

    // Segmentation.
    private boolean segmentation;
    /**
     * Set when this frame sends a per-macroblock segment id; otherwise every macroblock uses
     * segment 0.
     */
    private boolean updateMap;
    /**
     * When true, the segment quantiser and filter values replace the frame values; otherwise they
     * are added to them.
     */
    private boolean segmentAbsolute;
    /**
     * Signed 7-bit quantiser values per segment, left at 0 when the frame does not send them.
     */
    private final int[] segmentQuant = new int[4];
    private final int[] segmentLf = new int[4];
    private final int[] segmentProbs = {255, 255, 255};

    // Filtre de boucle.
    private boolean simpleFilter;
    /**
     * When set, the reference and mode deltas below are added to every macroblock's filter level.
     */
    private boolean lfDeltas;
    /**
     * A 6-bit value, 0..63. A value of 0 skips the whole loop-filter pass in run.
     */
    private int filterLevel;
    /**
     * A 3-bit value, 0..7, used only to derive the interior limit in loopFilter.
     */
    private int sharpness;
    /**
     * Only index 0 is read, since every macroblock of a key frame is intra.
     */
    private final int[] refLfDelta = new int[4];
    /**
     * Only index 0 is read, and only for B_PRED macroblocks.
     */
    private final int[] modeLfDelta = new int[4];

    /**
     * When false, no skip flag is read and every macroblock decodes residuals.
     */
    private boolean skipEnabled;
    /**
     * Probability, out of 256, that a macroblock's skip flag is 0.
     */
    private int skipProb;

    /**
     * Written by macroblocks and read by loopFilter; values are clamped to 0..63, and 0 leaves
     * that macroblock unfiltered.
     */
    private int[] mbLevel;     // niveau de filtrage effectif par macrobloc
    private boolean[] mbInner; // vrai si le macrobloc contient des blocs de résidus non nuls / B_PRED

    /**
     * For example, 33x20 gives mbw 3 and mbh 2, so yStride is 53 and the Y plane is 53 * 33.
     * uvStride is 25 and each chroma plane is 25 * 17.
     */
    private Vp8Decoder(int width, int height) {
        this.width = width;
        this.height = height;
        this.mbw = (width + 15) >> 4;
        this.mbh = (height + 15) >> 4;
        // Chaque plan a une ligne et une colonne de bordure précédant la zone interne.
        this.yStride = mbw * 16 + 5;
        this.uvStride = mbw * 8 + 1;
        this.yPlane = new int[yStride * (mbh * 16 + 1)];
        this.uPlane = new int[uvStride * (mbh * 8 + 1)];
        this.vPlane = new int[uvStride * (mbh * 8 + 1)];
        borders(yPlane, yStride, mbh * 16);
        borders(uPlane, uvStride, mbh * 8);
        borders(vPlane, uvStride, mbh * 8);
    }

    /** 127 sur la première ligne, 129 sur la première colonne de bordure ; le reste sera écrit bloc
     *  à bloc. */
    private static void borders(int[] plane, int stride, int rows) {
        // The whole top row, including the corner at index 0 and the extra right columns, gets
        // 127. The loop starts at row 1, so the corner keeps 127 while the left column below it
        // holds 129.
        java.util.Arrays.fill(plane, 0, stride, 127);
        for (int y = 1; y <= rows; y++) plane[y * stride] = 129;
    }

    // ---------------- Entrée ----------------

    /** Décode une trame VP8 brute et renvoie le tableau ARGB. */
    static int[] decode(byte[] data, int off, int len, int[] size) throws IOException {
        // size is an output array of at least two entries that receives the width and height. The
        // first ten bytes are a 3-byte tag, a 3-byte start code and two 2-byte dimensions.
        if (len < 10) throw new IOException("VP8 tronqué");
        // Little-endian 24-bit tag: bit 0 is 0 for a key frame, and bits 5..23 hold the size of
        // the first partition.
        int tag = (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8) | ((data[off + 2] & 0xFF) << 16);
        boolean keyframe = (tag & 1) == 0;
        if (!keyframe) throw new IOException("VP8 : pas une image clé");
        int firstSize = (tag >> 5) & 0x7FFFF;
        if ((data[off + 3] & 0xFF) != 0x9D || (data[off + 4] & 0xFF) != 0x01
                || (data[off + 5] & 0xFF) != 0x2A) {
            throw new IOException("VP8 : code de départ absent");
        }
        // Only the low 14 bits are dimensions; the top two bits of each field are dropped.
        int w = ((data[off + 6] & 0xFF) | ((data[off + 7] & 0xFF) << 8)) & 0x3FFF;
        int h = ((data[off + 8] & 0xFF) | ((data[off + 9] & 0xFF) << 8)) & 0x3FFF;
        if (w == 0 || h == 0) throw new IOException("VP8 : taille nulle");
        size[0] = w;
        size[1] = h;

        Vp8Decoder d = new Vp8Decoder(w, h);
        int start = off + 10;
        int end = off + len;
        // Only the first partition is checked here; the token partitions are bounded in run.
        if (start + firstSize > end) throw new IOException("VP8 tronqué");
        d.run(data, start, firstSize, end);
        return d.toArgb();
    }

    /**
     * Every read below must follow the exact order of the frame header; one missing or extra read
     * shifts all later fields.
     */
    private void run(byte[] data, int start, int firstSize, int end) throws IOException {
        Bool b = new Bool(data, start, start + firstSize);

        // En-tête de l'image clé : espace de couleur (1 bit) et clamping (1 bit)
        b.literal(1);
        b.literal(1);

        // --- Segmentation ---
        segmentation = b.read(128);
        if (segmentation) {
            updateMap = b.read(128);
            boolean dataUpdate = b.read(128);
            if (dataUpdate) {
                segmentAbsolute = b.read(128);
                // Quantiser values are 7-bit signed and filter values 6-bit signed; each is
                // present only when its flag bit is set, else 0.
                for (int i = 0; i < 4; i++) segmentQuant[i] = b.read(128) ? b.signed(7) : 0;
                for (int i = 0; i < 4; i++) segmentLf[i] = b.read(128) ? b.signed(6) : 0;
            }
            if (updateMap) {
                // Each of the three tree probabilities is either sent as 8 bits or defaults to
                // 255.
                for (int i = 0; i < 3; i++) segmentProbs[i] = b.read(128) ? b.literal(8) : 255;
            }
        }

        // --- Filtre de boucle ---
        simpleFilter = b.read(128);
        filterLevel = b.literal(6);
        sharpness = b.literal(3);

        lfDeltas = b.read(128);
        if (lfDeltas) {
            // Deltas not flagged keep their earlier value, which is 0 on a fresh decoder.
            if (b.read(128)) {
                for (int i = 0; i < 4; i++) if (b.read(128)) refLfDelta[i] = b.signed(6);
                for (int i = 0; i < 4; i++) if (b.read(128)) modeLfDelta[i] = b.signed(6);
            }
        }

        // Two bits select 1, 2, 4 or 8 token partitions.
        int partitions = 1 << b.literal(2);

        // --- Quantification ---
        int yac = b.literal(7);
        int ydc = b.read(128) ? b.signed(4) : 0;
        int y2dc = b.read(128) ? b.signed(4) : 0;
        int y2ac = b.read(128) ? b.signed(4) : 0;
        int uvdc = b.read(128) ? b.signed(4) : 0;
        int uvac = b.read(128) ? b.signed(4) : 0;
        // One set of factors per segment; without segmentation all four are equal.
        dequant = new int[4][];
        for (int s = 0; s < 4; s++) {
            int q = yac;
            if (segmentation) {
                // For example, base 40 with segment value -10 gives 30 in delta mode, or -10 in
                // absolute mode, which dc and ac clamp to 0.
                q = segmentAbsolute ? segmentQuant[s] : (q + segmentQuant[s]);
            }
            dequant[s] = factors(q, ydc, y2dc, y2ac, uvdc, uvac);
        }

        // The flag is read to keep the bit position right, and its value is not used.
        b.literal(1); // refreshentropyprobs

        // --- Probabilités de coefficients ---
        System.arraycopy(Vp8Tables.DEFAULT_COEFF_PROBS, 0, coeffProbs, 0, coeffProbs.length);
        for (int i = 0; i < coeffProbs.length; i++) {
            if (b.read(Vp8Tables.COEFF_UPDATE_PROBS[i])) {
                coeffProbs[i] = (short) b.literal(8);
            }
        }

        skipEnabled = b.read(128);
        if (skipEnabled) skipProb = b.literal(8);

        // --- Partitions ---
        // Après la partition 0 viennent les tailles des partitions de jetons (3 octets chacune, sauf
        // la dernière qui s'étend jusqu'à la fin), puis leurs données.
        int p = start + firstSize;
        Bool[] parts = new Bool[partitions];
        // With four partitions, nine bytes of sizes come first and the partition data starts after
        // them.
        int dataStart = p + 3 * (partitions - 1);
        if (dataStart > end) throw new IOException("VP8 tronqué");
        int ps = dataStart;
        for (int i = 0; i < partitions; i++) {
            int size;
            if (i < partitions - 1) {
                // Each size is 24-bit little-endian.
                size = (data[p + 3 * i] & 0xFF) | ((data[p + 3 * i + 1] & 0xFF) << 8)
                        | ((data[p + 3 * i + 2] & 0xFF) << 16);
            } else {
                size = end - ps;
            }
            // Clipping to end keeps an oversized size from reaching past the frame, and the
            // partition then reads zeros at its end.
            int pe = Math.min(end, ps + size);
            parts[i] = new Bool(data, ps, pe);
            ps = pe;
        }

        // Modes come from b and coefficients from parts, so both streams advance in step, one
        // macroblock at a time.
        macroblocks(b, parts);

        // Filtering is a separate pass over the finished planes, driven by mbLevel and mbInner. A
        // frame level of 0 skips it even when segment or delta values would raise some macroblock
        // levels.
        if (filterLevel > 0) loopFilter();
    }

    // ---------------- Facteurs de quantification ----------------

    /** Coefficients de dé-quantification : [0] = dc Y, [1] = ac Y, [2] = dc Y2, [3] = ac Y2,
     *  [4] = dc UV, [5] = ac UV. */
    private static int[] factors(int q, int ydc, int y2dc, int y2ac, int uvdc, int uvac) {
        // The Y2 AC factor is scaled by 155/100 with a floor of 8, the Y2 DC factor is doubled,
        // and the UV DC factor is capped at 132. Each delta is added to q before dc or ac clamps
        // the index.
        int y2ac_ = ac(q + y2ac) * 155 / 100;
        if (y2ac_ < 8) y2ac_ = 8;
        int y2dc_ = dc(q + y2dc) * 2;
        int uvdc_ = dc(q + uvdc);
        if (uvdc_ > 132) uvdc_ = 132;
        return new int[]{
                dc(q + ydc), ac(q), y2dc_, y2ac_,
                uvdc_, ac(q + uvac)};
    }

    /**
     * The index is clamped to 0..127, so large deltas saturate at the table ends.
     */
    private static int dc(int q) {
        return Vp8Tables.DC_Q[Math.clamp(q, 0, 127)];
    }

    private static int ac(int q) {
        return Vp8Tables.AC_Q[Math.clamp(q, 0, 127)];
    }

    // ---------------- Macroblocs ----------------

    private void macroblocks(Bool b, Bool[] parts) {
        // One entry per macroblock in raster order, later read by loopFilter.
        mbLevel = new int[mbw * mbh];
        mbInner = new boolean[mbw * mbh];

        // Contexte d'au-dessus (neuf positions par macrobloc : 4 Y, 2 U, 2 V, Y2) et de gauche.
        int[] aboveNz = new int[mbw * 9];
        int[] leftNz = new int[9];
        // aboveModes keeps the bottom-row subblock modes of each column, and leftModes the
        // right-column modes of the previous macroblock. Both start at 0 (B_DC), which is the
        // context used outside the frame.
        int[] aboveModes = new int[mbw * 4];
        int[] leftModes = new int[4];

        // Twenty-five slots of 16 coefficients; residuals fills slots 0..15 with luma, 16..19 with
        // U and 20..23 with V.
        int[] coeffs = new int[400];
        int[] bmodes = new int[16];

        for (int my = 0; my < mbh; my++) {
            // Rows take token partitions in turn; with four partitions, row 5 reads from partition
            // 1.
            Bool tokens = parts[my % parts.length];
            java.util.Arrays.fill(leftNz, 0);
            java.util.Arrays.fill(leftModes, 0);
            for (int mx = 0; mx < mbw; mx++) {
                int segment = 0;
                // The segment id is read only when this frame sends a map; otherwise segment 0 and
                // its factors are used.
                if (segmentation && updateMap) segment = b.tree(SEGMENT_TREE, segmentProbs, 0);
                boolean skip = skipEnabled && b.read(skipProb);

                int ymode = b.tree(KF_YMODE_TREE, KF_YMODE_PROB, 0);
                // In B_PRED, each subblock mode is coded with the modes of the subblocks above and
                // to its left as context. At the macroblock edge these come from the neighbouring
                // macroblocks' saved modes.
                if (ymode == B_PRED) {
                    for (int i = 0; i < 16; i++) {
                        int above = i < 4 ? aboveModes[mx * 4 + i] : bmodes[i - 4];
                        int left = (i & 3) == 0 ? leftModes[i >> 2] : bmodes[i - 1];
                        // For example, above B_VE (2) and left B_HE (3) give offset (2 * 10 + 3) *
                        // 9 = 207.
                        int mode = b.tree(BMODE_TREE, Vp8Tables.KF_BMODE_PROB,
                                (above * 10 + left) * 9);
                        bmodes[i] = mode;
                    }
                } else {
                    // Other luma modes still give their subblocks an implied mode, so a later
                    // B_PRED neighbour has a context to read.
                    int implied = ymode == DC_PRED ? B_DC : ymode == V_PRED ? B_VE
                            : ymode == H_PRED ? B_HE : B_TM;
                    java.util.Arrays.fill(bmodes, implied);
                }
                // Mise à jour du contexte des modes (spécifiques aux blocs).
                for (int i = 0; i < 4; i++) {
                    aboveModes[mx * 4 + i] = bmodes[12 + i];
                    leftModes[i] = bmodes[i * 4 + 3];
                }

                int uvmode = b.tree(UV_MODE_TREE, KF_UV_MODE_PROB, 0);

                // Décodage des coefficients, ou effacement des contextes si sauté.
                java.util.Arrays.fill(coeffs, 0);
                boolean hasY2 = ymode != B_PRED;
                boolean nonZero = false;
                if (!skip) {
                    nonZero = residuals(tokens, coeffs, hasY2, dequant[segment],
                            aboveNz, mx * 9, leftNz);
                } else {
                    // A skipped macroblock counts as all-zero for its neighbours' contexts. The Y2
                    // flag is cleared only when the macroblock has a Y2 block, so a skipped B_PRED
                    // macroblock leaves it unchanged.
                    for (int i = 0; i < 8; i++) {
                        leftNz[i] = 0;
                        aboveNz[mx * 9 + i] = 0;
                    }
                    if (hasY2) {
                        leftNz[8] = 0;
                        aboveNz[mx * 9 + 8] = 0;
                    }
                }

                // Prédiction + ajout des résidus inverses.
                reconstruct(mx, my, ymode, bmodes, uvmode, coeffs);

                // Niveau de filtrage de boucle du macrobloc.
                int level = filterLevel;
                if (segmentation) {
                    level = segmentAbsolute ? segmentLf[segment] : (level + segmentLf[segment]);
                }
                if (lfDeltas) {
                    level += refLfDelta[0]; // la référence d'une image clé est intra
                    if (ymode == B_PRED) level += modeLfDelta[0];
                }
                mbLevel[my * mbw + mx] = Math.clamp(level, 0, 63);
                // Un macrobloc « intérieur » possède des bords de sous-blocs à filtrer.
                mbInner[my * mbw + mx] = (ymode == B_PRED) || nonZero;
            }
        }
    }

    /**
     * Décode les résidus de coefficients d'un macrobloc dans {@code coeffs},
     * organisés comme 25 blocs de 16 entiers. Retourne vrai si le macrobloc possède des résidus non nuls.
     */
    private boolean residuals(Bool t, int[] coeffs, boolean hasY2, int[] q,
                              int[] above, int ao, int[] left) {
        boolean any = false;
        int first = 0;
        // The Y2 block is decoded first. After the inverse WHT its 16 outputs become the DC
        // coefficients of the 16 luma blocks, so those blocks are decoded from scan index 1.
        if (hasY2) {
            int[] y2 = new int[16];
            // Adding the above and left flags gives a context of 0, 1 or 2, which selects one of
            // three probability sets.
            int ctx = above[ao + 8] + left[8];
            int n = block(t, TYPE_Y2, ctx, 0, y2, q[2], q[3]);
            above[ao + 8] = left[8] = n > 0 ? 1 : 0;
            if (n > 0) any = true;
            int[] dcs = new int[16];
            inverseWht(y2, dcs);
            // dcs[i] becomes coefficient 0 of luma block i.
            for (int i = 0; i < 16; i++) coeffs[i * 16] = dcs[i];
            first = 1;
        }
        int ytype = hasY2 ? TYPE_Y_AFTER_Y2 : TYPE_Y;
        int[] tmp = new int[16];
        for (int by = 0; by < 4; by++) {
            for (int bx = 0; bx < 4; bx++) {
                int ctx = above[ao + bx] + left[by];
                java.util.Arrays.fill(tmp, 0);
                int n = block(t, ytype, ctx, first, tmp, q[0], q[1]);
                // A luma block counts as nonzero only if EOB came after index first. For example,
                // EOB read at once at index 1 gives n = 1 and a flag of 0.
                int nz = n > first ? 1 : 0;
                left[by] = nz;
                above[ao + bx] = nz;
                int base = (by * 4 + bx) * 16;
                for (int i = first; i < 16; i++) {
                    coeffs[base + i] = tmp[i];
                    if (tmp[i] != 0) any = true;
                }
                // The DC taken from Y2 also marks the macroblock as nonzero, even when the luma
                // block itself read no tokens.
                if (coeffs[base] != 0) any = true;
            }
        }
        // U blocks come first, then V, each as a 2x2 grid. Contexts use above slots 4 + plane * 2
        // + bx and left slots 4 + plane * 2 + by.
        for (int plane = 0; plane < 2; plane++) {
            for (int by = 0; by < 2; by++) {
                for (int bx = 0; bx < 2; bx++) {
                    int ai = 4 + plane * 2 + bx;
                    int li = 4 + plane * 2 + by;
                    int ctx = above[ao + ai] + left[li];
                    java.util.Arrays.fill(tmp, 0);
                    int n = block(t, TYPE_UV, ctx, 0, tmp, q[4], q[5]);
                    above[ao + ai] = left[li] = n > 0 ? 1 : 0;
                    int base = (16 + plane * 4 + by * 2 + bx) * 16;
                    for (int i = 0; i < 16; i++) {
                        coeffs[base + i] = tmp[i];
                        if (tmp[i] != 0) any = true;
                    }
                }
            }
        }
        return any;
    }

    /** Décode un seul bloc. Les niveaux finaux (DC puis AC, avec les facteurs de quantification
     *  appliqués) vont dans {@code out} selon l'ordre de balayage naturel. Retourne l'index où le
     *  jeton EOB a été lu, ou 16. */
    private int block(Bool t, int type, int ctx, int first, int[] out, int dcq, int acq) {
        // After a ZERO token, EOB cannot follow, so the walk then starts at node 2 and skips the
        // EOB decision.
        boolean prevZero = false;
        for (int i = first; i < 16; i++) {
            // Index layout is [type][band][ctx][node]. For example, a UV block at i = 0 with ctx 1
            // gives ((2 * 8 + 0) * 3 + 1) * 11 = 539.
            int probBase = ((type * 8 + BANDS[i]) * 3 + ctx) * 11;
            int token;
            if (prevZero) {
                // Le jeton EOB est exclu quand le précédent était nul.
                int node = 2;
                do {
                    // Same walk as Bool.tree, started at node 2 instead of 0.
                    node = COEFF_TREE[node + (t.read(coeffProbs[probBase + (node >> 1)]) ? 1 : 0)];
                } while (node > 0);
                token = -node;
            } else {
                token = t.tree(COEFF_TREE, coeffProbs, probBase);
            }
            if (token == EOB) return i;
            int v;
            if (token == ZERO) {
                v = 0;
            } else if (token <= 4) {
                v = token; // ONE(1), TWO(2), THREE(3), FOUR(4)
            } else {
                int cat = token - 5;
                int extra = 0;
                // Extra bits are read MSB first with the category's fixed probabilities.
                for (int prob : PCAT[cat]) extra = (extra << 1) | (t.read(prob) ? 1 : 0);
                v = CAT_BASE[cat] + extra;
            }
            // Nonzero values carry a sign bit; 1 means negative.
            if (v != 0 && t.read(128)) v = -v;
            // Index 0 uses the DC factor and the rest the AC factor, and each value is stored at
            // its raster position. Blocks that start at index 1 never use dcq.
            out[ZIGZAG[i]] = v * (i > 0 ? acq : dcq);
            // The context of the next coefficient is 0 after a zero, 1 after ±1 and 2 after a
            // larger magnitude.
            int c = v == 0 ? 0 : Math.abs(v) == 1 ? 1 : 2;
            ctx = c;
            prevZero = v == 0;
        }
        // Reached when all 16 positions are read without an EOB.
        return 16;
    }

    // ---------------- Transformées (4x4) ----------------

    /** WHT inverse 4x4 de la DC des luma ; les 16 sorties sont écrites dans {@code out}. */
    private static void inverseWht(int[] in, int[] out) {
        // Columns first into tmp, then rows with (x + 3) >> 3 rounding. For example, a lone input
        // of 8 at index 0 gives 1 in all 16 outputs, so every luma block gets DC 1.
        int[] tmp = new int[16];
        for (int i = 0; i < 4; i++) {
            int a1 = in[i] + in[12 + i];
            int b1 = in[4 + i] + in[8 + i];
            int c1 = in[4 + i] - in[8 + i];
            int d1 = in[i] - in[12 + i];
            tmp[i] = a1 + b1;
            tmp[4 + i] = c1 + d1;
            tmp[8 + i] = a1 - b1;
            tmp[12 + i] = d1 - c1;
        }
        for (int i = 0; i < 4; i++) {
            int r = i * 4;
            int a1 = tmp[r] + tmp[r + 3];
            int b1 = tmp[r + 1] + tmp[r + 2];
            int c1 = tmp[r + 1] - tmp[r + 2];
            int d1 = tmp[r] - tmp[r + 3];
            out[r] = (a1 + b1 + 3) >> 3;
            out[r + 1] = (c1 + d1 + 3) >> 3;
            out[r + 2] = (a1 - b1 + 3) >> 3;
            out[r + 3] = (d1 - c1 + 3) >> 3;
        }
    }

    /**
     * Fixed-point factors on a 65536 scale: S1 is applied as (x * S1) >> 16, and C1 as x + ((x *
     * C1) >> 16).
     */
    private static final int C1 = 20091;
    private static final int S1 = 35468;

    /** IDCT inverse 4x4 du résidu de {@code c} (16 valeurs depuis {@code off}) ajoutée au
     *  bloc prédit se trouvant dans {@code plane} à partir de {@code pos} (pas = {@code stride}). */
    private static void idctAdd(int[] c, int off, int[] plane, int pos, int stride) {
        // The first pass transforms columns into tmp; the second transforms rows, adds (x + 4) >>
        // 3 to the predicted pixels and clamps them. For example, a lone DC of 16 adds 2 to each
        // of the 16 pixels.
        int[] tmp = new int[16];
        for (int i = 0; i < 4; i++) {
            int i0 = c[off + i];
            int i1 = c[off + 4 + i];
            int i2 = c[off + 8 + i];
            int i3 = c[off + 12 + i];
            int a1 = i0 + i2;
            int b1 = i0 - i2;
            int c1 = ((i1 * S1) >> 16) - (i3 + ((i3 * C1) >> 16));
            int d1 = (i1 + ((i1 * C1) >> 16)) + ((i3 * S1) >> 16);
            tmp[i] = a1 + d1;
            tmp[12 + i] = a1 - d1;
            tmp[4 + i] = b1 + c1;
            tmp[8 + i] = b1 - c1;
        }
        for (int r = 0; r < 4; r++) {
            int i0 = tmp[r * 4];
            int i1 = tmp[r * 4 + 1];
            int i2 = tmp[r * 4 + 2];
            int i3 = tmp[r * 4 + 3];
            int a1 = i0 + i2;
            int b1 = i0 - i2;
            int c1 = ((i1 * S1) >> 16) - (i3 + ((i3 * C1) >> 16));
            int d1 = (i1 + ((i1 * C1) >> 16)) + ((i3 * S1) >> 16);
            int p = pos + r * stride;
            plane[p] = clamp255(plane[p] + ((a1 + d1 + 4) >> 3));
            plane[p + 3] = clamp255(plane[p + 3] + ((a1 - d1 + 4) >> 3));
            plane[p + 1] = clamp255(plane[p + 1] + ((b1 + c1 + 4) >> 3));
            plane[p + 2] = clamp255(plane[p + 2] + ((b1 - c1 + 4) >> 3));
        }
    }

    /**
     * Keeps reconstructed pixels in 0..255.
     */
    private static int clamp255(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    // ---------------- Reconstruction ----------------

    private void reconstruct(int mx, int my, int ymode, int[] bmodes, int uvmode, int[] coeffs) {
        // Luma.
        int y0 = (my * 16 + 1) * yStride + mx * 16 + 1;
        // Pour le dernier macrobloc d'une ligne, les quatre pixels au-dessus à droite n'existent pas :
        // on y réplique le dernier pixel de la ligne au-dessus.
        if (my > 0 && mx == mbw - 1) {
            for (int i = 0; i < 4; i++) {
                yPlane[y0 - yStride + 16 + i] = yPlane[y0 - yStride + 15];
            }
        }
        if (ymode == B_PRED) {
            for (int i = 0; i < 16; i++) {
                int bx = i & 3;
                int by = i >> 2;
                int pos = y0 + by * 4 * yStride + bx * 4;
                // Les sous-blocs de la colonne de droite (hors première ligne) prennent leurs pixels
                // « au-dessus à droite » dans la ligne au-dessus du macrobloc ; les autres lisent
                // normalement au-dessus du bloc.
                int aboveRight = (bx == 3 && by > 0)
                        ? y0 - yStride + 16
                        : pos - yStride + 4;
                // The residual is added before the next subblock is predicted, since later
                // subblocks predict from these reconstructed pixels.
                subblock(pos, bmodes[i], aboveRight);
                idctAdd(coeffs, i * 16, yPlane, pos, yStride);
            }
        } else {
            // Whole-block prediction runs first, then the residual is added to each of the 16
            // blocks.
            predict(yPlane, yStride, y0, 16, ymode, mx == 0, my == 0);
            for (int i = 0; i < 16; i++) {
                int pos = y0 + (i >> 2) * 4 * yStride + (i & 3) * 4;
                idctAdd(coeffs, i * 16, yPlane, pos, yStride);
            }
        }
        // Chroma (8x8).
        int c0 = (my * 8 + 1) * uvStride + mx * 8 + 1;
        // U and V share one chroma mode; slots 16..19 hold the U residuals and 20..23 the V
        // residuals.
        predict(uPlane, uvStride, c0, 8, uvmode, mx == 0, my == 0);
        predict(vPlane, uvStride, c0, 8, uvmode, mx == 0, my == 0);
        for (int i = 0; i < 4; i++) {
            int pos = c0 + (i >> 1) * 4 * uvStride + (i & 1) * 4;
            idctAdd(coeffs, (16 + i) * 16, uPlane, pos, uvStride);
            idctAdd(coeffs, (20 + i) * 16, vPlane, pos, uvStride);
        }
    }

    /**
     * Prédiction intra d'un bloc {@code n}x{@code n} (16 pour le luma, 8 pour la chroma) placé en
     * {@code pos} dans {@code p} (pas = stride). En DC, sans aucun voisin, la valeur de repli est 128.
     */
    private static void predict(int[] p, int stride, int pos, int n, int mode,
                                boolean leftEdge, boolean topEdge) {
        // At frame edges the row above and the column to the left are border cells, which read 127
        // and 129.
        int above = pos - stride;
        switch (mode) {
            case DC_PRED -> {
                int sum = 0;
                int shift = n == 16 ? 4 : 3;
                int v;
                if (!topEdge && !leftEdge) {
                    for (int i = 0; i < n; i++) {
                        sum += p[above + i];
                        sum += p[pos + i * stride - 1];
                    }
                    // With both neighbours, 2n samples are averaged. For example, for n = 16 with
                    // the above row all 100 and the left column all 120, (3520 + 16) >> 5 = 110.
                    v = (sum + (1 << shift)) >> (shift + 1);
                } else if (!topEdge) {
                    for (int i = 0; i < n; i++) sum += p[above + i];
                    // With one side only, n samples are averaged, so the shift drops by one.
                    v = (sum + (1 << (shift - 1))) >> shift;
                } else if (!leftEdge) {
                    for (int i = 0; i < n; i++) sum += p[pos + i * stride - 1];
                    v = (sum + (1 << (shift - 1))) >> shift;
                } else {
                    v = 128;
                }
                for (int r = 0; r < n; r++) {
                    java.util.Arrays.fill(p, pos + r * stride, pos + r * stride + n, v);
                }
            }
            case V_PRED -> {
                // Copies the row above into every row; on the top row this is the 127 border.
                for (int r = 0; r < n; r++) System.arraycopy(p, above, p, pos + r * stride, n);
            }
            case H_PRED -> {
                for (int r = 0; r < n; r++) {
                    // Each row repeats its left neighbour, which is the 129 border at the left
                    // edge.
                    int l = p[pos + r * stride - 1];
                    java.util.Arrays.fill(p, pos + r * stride, pos + r * stride + n, l);
                }
            }
            default -> {
                // TM_PRED : au-dessus + gauche - en haut à gauche, avec clampage.
                int tl = p[above - 1];
                for (int r = 0; r < n; r++) {
                    int l = p[pos + r * stride - 1];
                    for (int c = 0; c < n; c++) {
                        p[pos + r * stride + c] = clamp255(l + p[above + c] - tl);
                    }
                }
            }
        }
    }

    /** Prédiction intra d'un sous-bloc luma 4x4 selon son mode B_*. */
    private void subblock(int pos, int mode, int aboveRight) {
        int[] p = yPlane;
        int s = yStride;
        int a = pos - s;

        // Pixels au-dessus A[0..7] (A[4..7] viennent d'au-dessus à droite) et autres bords.
        int[] A = new int[8];
        for (int i = 0; i < 4; i++) {
            A[i] = p[a + i];
            A[4 + i] = p[aboveRight + i];
        }
        int P = p[a - 1];
        int L0 = p[pos - 1];
        int L1 = p[pos + s - 1];
        int L2 = p[pos + 2 * s - 1];
        int L3 = p[pos + 3 * s - 1];
        int[] L = {L0, L1, L2, L3};
        // E : bord gauche de bas en haut, puis le coin P, puis A[0..3].
        int[] E = {L3, L2, L1, L0, P, A[0], A[1], A[2], A[3]};

        int[] B = new int[16];
        switch (mode) {
            case B_DC -> {
                // Adding 4 before >> 3 rounds the average of the eight neighbours. For example,
                // all neighbours 10 give (80 + 4) >> 3 = 10.
                int v = 4;
                for (int i = 0; i < 4; i++) v += A[i] + L[i];
                v >>= 3;
                java.util.Arrays.fill(B, v);
            }
            case B_TM -> {
                for (int r = 0; r < 4; r++)
                    for (int c = 0; c < 4; c++) B[r * 4 + c] = clamp255(L[r] + A[c] - P);
            }
            case B_VE -> {
                for (int c = 0; c < 4; c++) {
                    // Each column uses the above row smoothed with its two neighbours; column 0
                    // uses the corner P and column 3 uses A[4].
                    int v = avg3(c == 0 ? P : A[c - 1], A[c], A[c + 1]);
                    for (int r = 0; r < 4; r++) B[r * 4 + c] = v;
                }
            }
            case B_HE -> {
                int[] v = {
                        avg3(P, L0, L1), avg3(L0, L1, L2), avg3(L1, L2, L3), avg3(L2, L3, L3)
                };
                for (int r = 0; r < 4; r++)
                    for (int c = 0; c < 4; c++) B[r * 4 + c] = v[r];
            }
            case B_LD -> {
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 4; c++) {
                        int k = r + c;
                        // Pixels on the same anti-diagonal k = r + c share a value. The
                        // bottom-right pixel (k = 6) repeats A[7] as it has no further neighbour.
                        B[r * 4 + c] = (k == 6) ? avg3(A[6], A[7], A[7]) : avg3(A[k], A[k + 1], A[k + 2]);
                    }
                }
            }
            case B_RD -> {
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 4; c++) {
                        // Pixels on the same diagonal share a value. The main diagonal (k = 4) is
                        // centred on the corner P = E[4].
                        int k = 4 - r + c;
                        B[r * 4 + c] = avg3(E[k - 1], E[k], E[k + 1]);
                    }
                }
            }
            case B_VR -> {
                // Each assignment fills a pixel and, where given, the pixel one row down and one
                // column right that shares its value.
                B[12] = avg3(E[1], E[2], E[3]);
                B[8] = avg3(E[2], E[3], E[4]);
                B[13] = B[4] = avg3(E[3], E[4], E[5]);
                B[9] = B[0] = avg2(E[4], E[5]);
                B[14] = B[5] = avg3(E[4], E[5], E[6]);
                B[10] = B[1] = avg2(E[5], E[6]);
                B[15] = B[6] = avg3(E[5], E[6], E[7]);
                B[11] = B[2] = avg2(E[6], E[7]);
                B[7] = avg3(E[6], E[7], E[8]);
                B[3] = avg2(E[7], E[8]);
            }
            case B_VL -> {
                // Values come only from the above and above-right row; pairs two rows apart,
                // shifted one column, share a value.
                B[0] = avg2(A[0], A[1]);
                B[4] = avg3(A[0], A[1], A[2]);
                B[8] = B[1] = avg2(A[1], A[2]);
                B[5] = B[12] = avg3(A[1], A[2], A[3]);
                B[9] = B[2] = avg2(A[2], A[3]);
                B[13] = B[6] = avg3(A[2], A[3], A[4]);
                B[10] = B[3] = avg2(A[3], A[4]);
                B[14] = B[7] = avg3(A[3], A[4], A[5]);
                B[11] = avg3(A[4], A[5], A[6]);
                B[15] = avg3(A[5], A[6], A[7]);
            }
            case B_HD -> {
                // Shared pairs lie one row up and two columns right, built from the left column,
                // the corner and the above row.
                B[12] = avg2(E[0], E[1]);
                B[13] = avg3(E[0], E[1], E[2]);
                B[8] = B[14] = avg2(E[1], E[2]);
                B[9] = B[15] = avg3(E[1], E[2], E[3]);
                B[10] = B[4] = avg2(E[2], E[3]);
                B[11] = B[5] = avg3(E[2], E[3], E[4]);
                B[6] = B[0] = avg2(E[3], E[4]);
                B[7] = B[1] = avg3(E[3], E[4], E[5]);
                B[2] = avg3(E[4], E[5], E[6]);
                B[3] = avg3(E[5], E[6], E[7]);
            }
            default -> { // B_HU
                // Only the left column is used, and pixels past the last left sample all take L3.
                B[0] = avg2(L0, L1);
                B[1] = avg3(L0, L1, L2);
                B[2] = B[4] = avg2(L1, L2);
                B[3] = B[5] = avg3(L1, L2, L3);
                B[6] = B[8] = avg2(L2, L3);
                B[7] = B[9] = avg3(L2, L3, L3);
                B[15] = L3;
                B[14] = L3;
                B[13] = L3;
                B[12] = L3;
                B[11] = L3;
                B[10] = L3;
            }
        }
        // The predicted 4x4 block is written into the plane, and idctAdd then adds the residual in
        // place.
        for (int r = 0; r < 4; r++) {
            System.arraycopy(B, r * 4, p, pos + r * s, 4);
        }
    }

    /**
     * Rounded weighted averages: 1-2-1 over four and 1-1 over two.
     */
    private static int avg3(int x, int y, int z) {
        return (x + 2 * y + z + 2) >> 2;
    }

    private static int avg2(int x, int y) {
        return (x + y + 1) >> 1;
    }

    // ---------------- Filtre de boucle ----------------

    private void loopFilter() {
        // Edges are filtered in place: for each macroblock the left edge, then inner vertical
        // edges, then the top edge, then inner horizontal edges. Later edges see the results of
        // earlier ones, so this order must be kept.
        for (int my = 0; my < mbh; my++) {
            for (int mx = 0; mx < mbw; mx++) {
                int level = mbLevel[my * mbw + mx];
                if (level == 0) continue;

                // Seuil d'intérieur, dépendant de la netteté.
                int interior = level;
                if (sharpness > 0) {
                    interior >>= sharpness > 4 ? 2 : 1;
                    interior = Math.min(interior, 9 - sharpness);
                }
                if (interior < 1) interior = 1;
                // The high-edge-variance threshold is 0 below 15, 1 from 15 and 2 from 40.
                int hev = level >= 40 ? 2 : level >= 15 ? 1 : 0;
                // Limites de bord : macrobloc (mbEdge) et sous-blocs (subEdge).
                int mbEdge = ((level + 2) << 1) + interior;
                int subEdge = (level << 1) + interior;

                boolean inner = mbInner[my * mbw + mx];
                int y0 = (my * 16 + 1) * yStride + mx * 16 + 1;
                int c0 = (my * 8 + 1) * uvStride + mx * 8 + 1;

                if (simpleFilter) {
                    // Seul le plan Y est filtré : bords verticaux, puis bords horizontaux.
                    if (mx > 0) for (int i = 0; i < 16; i++) simple(yPlane, y0 + i * yStride, 1, mbEdge);
                    // Inner edges sit at offsets 4, 8 and 12, and are filtered only for B_PRED
                    // macroblocks or those with nonzero coefficients.
                    if (inner)
                        for (int x = 4; x < 16; x += 4)
                            for (int i = 0; i < 16; i++)
                                simple(yPlane, y0 + i * yStride + x, 1, subEdge);
                    if (my > 0) for (int i = 0; i < 16; i++) simple(yPlane, y0 + i, yStride, mbEdge);
                    if (inner)
                        for (int y = 4; y < 16; y += 4)
                            for (int i = 0; i < 16; i++)
                                simple(yPlane, y0 + y * yStride + i, yStride, subEdge);
                } else {
                    if (mx > 0) {
                        for (int i = 0; i < 16; i++) mbFilter(yPlane, y0 + i * yStride, 1, mbEdge, interior, hev);
                        for (int i = 0; i < 8; i++) {
                            mbFilter(uPlane, c0 + i * uvStride, 1, mbEdge, interior, hev);
                            mbFilter(vPlane, c0 + i * uvStride, 1, mbEdge, interior, hev);
                        }
                    }
                    if (inner) {
                        for (int x = 4; x < 16; x += 4)
                            for (int i = 0; i < 16; i++) subFilter(yPlane, y0 + i * yStride + x, 1, subEdge, interior, hev);
                        for (int i = 0; i < 8; i++) {
                            // Chroma blocks are 8x8, so the only inner edge is at offset 4.
                            subFilter(uPlane, c0 + i * uvStride + 4, 1, subEdge, interior, hev);
                            subFilter(vPlane, c0 + i * uvStride + 4, 1, subEdge, interior, hev);
                        }
                    }
                    if (my > 0) {
                        for (int i = 0; i < 16; i++) mbFilter(yPlane, y0 + i, yStride, mbEdge, interior, hev);
                        for (int i = 0; i < 8; i++) {
                            mbFilter(uPlane, c0 + i, uvStride, mbEdge, interior, hev);
                            mbFilter(vPlane, c0 + i, uvStride, mbEdge, interior, hev);
                        }
                    }
                    if (inner) {
                        for (int y = 4; y < 16; y += 4)
                            for (int i = 0; i < 16; i++) subFilter(yPlane, y0 + y * yStride + i, yStride, subEdge, interior, hev);
                        for (int i = 0; i < 8; i++) {
                            subFilter(uPlane, c0 + 4 * uvStride + i, uvStride, subEdge, interior, hev);
                            subFilter(vPlane, c0 + 4 * uvStride + i, uvStride, subEdge, interior, hev);
                        }
                    }
                }
            }
        }
    }

    /** Filtre « chemin simple » : les quatre pixels autour du bord, au pas {@code d} depuis {@code q}. */
    private static void simple(int[] px, int q, int d, int edge) {
        // d = 1 filters across a vertical edge (left and right neighbours), and d = stride across
        // a horizontal edge.
        int p1 = px[q - 2 * d], p0 = px[q - d], q0 = px[q], q1 = px[q + d];
        // Filtering happens only when the weighted step across the edge is within the limit, so
        // that strong true edges are left alone.
        if (Math.abs(p0 - q0) * 2 + (Math.abs(p1 - q1) >> 1) <= edge) {
            commonAdjust(px, q, d, true);
        }
    }

    /**
     * Clamps to the signed 8-bit range used by the filter arithmetic.
     */
    private static int c(int v) {
        return v < -128 ? -128 : v > 127 ? 127 : v;
    }

    /** Ajustement de base : modifie p0 et q0 ; si outer, tient compte aussi de p1 - q1.
     *  Retourne la valeur {@code a} appliquée. */
    private static int commonAdjust(int[] px, int q, int d, boolean outer) {
        // Pixels are moved to a signed range by subtracting 128 and moved back after adjustment.
        int p1 = px[q - 2 * d] - 128;
        int p0 = px[q - d] - 128;
        int q0 = px[q] - 128;
        int q1 = px[q + d] - 128;
        int a = c((outer ? c(p1 - q1) : 0) + 3 * (q0 - p0));
        // b uses +3 and a uses +4 before >> 3. For example, p0 = 100 and q0 = 110 with p1 = q1
        // give a = 30, so b = 4 and a = 4, and the pixels become 104 and 106.
        int b = (c(a + 3)) >> 3;
        a = (c(a + 4)) >> 3;
        px[q] = c(q0 - a) + 128;
        px[q - d] = c(p0 + b) + 128;
        return a;
    }

    /** Condition de filtrage (mask) partagée par les chemins normal et sous-bloc. */
    private static boolean filterYes(int[] px, int q, int d, int interior, int edge) {
        // Reads four pixels on each side, so q must be at least 4 * d from the start of the array.
        int p3 = px[q - 4 * d], p2 = px[q - 3 * d], p1 = px[q - 2 * d], p0 = px[q - d];
        int q0 = px[q], q1 = px[q + d], q2 = px[q + 2 * d], q3 = px[q + 3 * d];
        // Requires the edge step within edge and each of the six neighbouring steps within
        // interior.
        return Math.abs(p0 - q0) * 2 + (Math.abs(p1 - q1) >> 1) <= edge
                && Math.abs(p3 - p2) <= interior && Math.abs(p2 - p1) <= interior
                && Math.abs(p1 - p0) <= interior && Math.abs(q3 - q2) <= interior
                && Math.abs(q2 - q1) <= interior && Math.abs(q1 - q0) <= interior;
    }

    /**
     * True when either side changes sharply next to the edge, more than threshold.
     */
    private static boolean hev(int[] px, int q, int d, int threshold) {
        return Math.abs(px[q - 2 * d] - px[q - d]) > threshold
                || Math.abs(px[q + d] - px[q]) > threshold;
    }

    /** Filtre général, chemin sous-bloc : seuls p1,p0,q0,q1 peuvent changer. */
    private static void subFilter(int[] px, int q, int d, int edge, int interior, int hevThreshold) {
        // p1 and q1 are saved before commonAdjust, which changes only p0 and q0.
        if (!filterYes(px, q, d, interior, edge)) return;
        int p1 = px[q - 2 * d] - 128;
        int q1 = px[q + d] - 128;
        // With high variance the outer term feeds commonAdjust and only p0 and q0 move. Otherwise
        // p1 and q1 also move by half of the returned a, rounded.
        boolean hv = hev(px, q, d, hevThreshold);
        int a = commonAdjust(px, q, d, hv);
        a = (a + 1) >> 1;
        if (!hv) {
            px[q + d] = c(q1 - a) + 128;
            px[q - 2 * d] = c(p1 + a) + 128;
        }
    }

    /** Filtre général, chemin macrobloc : p2..q2 peuvent changer. */
    private static void mbFilter(int[] px, int q, int d, int edge, int interior, int hevThreshold) {
        if (!filterYes(px, q, d, interior, edge)) return;
        // With high variance, only the basic p0/q0 adjustment is applied.
        if (hev(px, q, d, hevThreshold)) {
            commonAdjust(px, q, d, true);
            return;
        }
        int p2 = px[q - 3 * d] - 128;
        int p1 = px[q - 2 * d] - 128;
        int p0 = px[q - d] - 128;
        int q0 = px[q] - 128;
        int q1 = px[q + d] - 128;
        int q2 = px[q + 2 * d] - 128;
        // The same base value w is spread with weights 27, 18 and 9 over 128. For example, w = 30
        // moves p0/q0 by 6, p1/q1 by 4 and p2/q2 by 2.
        int w = c(c(p1 - q1) + 3 * (q0 - p0));
        int a = c((27 * w + 63) >> 7);
        px[q] = c(q0 - a) + 128;
        px[q - d] = c(p0 + a) + 128;
        a = c((18 * w + 63) >> 7);
        px[q + d] = c(q1 - a) + 128;
        px[q - 2 * d] = c(p1 + a) + 128;
        a = c((9 * w + 63) >> 7);
        px[q + 2 * d] = c(q2 - a) + 128;
        px[q - 3 * d] = c(p2 + a) + 128;
    }

    // ---------------- YUV 4:2:0 -> ARGB ----------------

    /** Reconstruit les couleurs ARGB par interpolation des plans U/V. */
    private int[] toArgb() {
        int[] out = new int[width * height];
        // Chroma size rounds up, so a width of 33 has 17 chroma columns; neighbour indices are
        // clamped to it.
        int cw = (width + 1) >> 1;
        int chh = (height + 1) >> 1;
        for (int y = 0; y < height; y++) {
            int cy = y >> 1;
            // Interpolation bilinéaire : poids 3/4 et 1/4.
            int cy2 = Math.clamp(cy + ((y & 1) == 1 ? 1 : -1), 0, chh - 1);
            for (int x = 0; x < width; x++) {
                int cx = x >> 1;
                int cx2 = Math.clamp(cx + ((x & 1) == 1 ? 1 : -1), 0, cw - 1);
                // +1 en x et y pour sauter la bordure, puis mélange avec les voisins.
                int a = (cy + 1) * uvStride + cx + 1;
                int b = (cy + 1) * uvStride + cx2 + 1;
                int c = (cy2 + 1) * uvStride + cx + 1;
                int d = (cy2 + 1) * uvStride + cx2 + 1;
                // Weights 9, 3, 3, 1 out of 16 blend the nearest chroma sample with its
                // horizontal, vertical and diagonal neighbours, with +8 for rounding.
                int u = ((9 * uPlane[a] + 3 * uPlane[b] + 3 * uPlane[c] + uPlane[d] + 8) >> 4) - 128;
                int v = ((9 * vPlane[a] + 3 * vPlane[b] + 3 * vPlane[c] + vPlane[d] + 8) >> 4) - 128;
                // The luma is offset by 16; the conversion below uses fixed-point factors on a 256
                // scale with +128 rounding.
                int yy = yPlane[(y + 1) * yStride + x + 1] - 16;
                // Conversion YUV -> RGB en arithmétique entière.
                int r = clamp255((298 * yy + 409 * v + 128) >> 8);
                int g = clamp255((298 * yy - 100 * u - 208 * v + 128) >> 8);
                int bl = clamp255((298 * yy + 516 * u + 128) >> 8);
                // Alpha is always fully opaque.
                out[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | bl;
            }
        }
        return out;
    }
}
