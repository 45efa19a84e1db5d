/*
 * Native side of cn.com.quadarix.driver.NativeDriver: turns a bitmap into a printer command
 * stream. The ESC/P, OKI, OLI and ESC/POS encoders follow the Java drivers of the same name with
 * a J in front (JLQDriver ...); ZPL, GS 8 L and CPCL are written from their public formats.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int w, h;
    unsigned char *bw;    /* 1 where the pixel prints */
    unsigned char *blank; /* 1 where the row has nothing to print */
    int8_t *out;
    long cap, pos;
    int overflow;
    int xdpi, ydpi, pageHeight;
} Job;

static void put(Job *j, int v) {
    if (j->pos < j->cap) j->out[j->pos] = (int8_t) v;
    else j->overflow = 1;
    j->pos++;
}

static void putText(Job *j, const char *s) {
    while (*s) put(j, (unsigned char) *s++);
}

static void putf(Job *j, const char *fmt, long a, long b, long c, long d) {
    char text[96];
    snprintf(text, sizeof text, fmt, a, b, c, d);
    putText(j, text);
}

static int isBlank(Job *j, long row) {
    return row >= j->h || j->blank[row];
}

/*
 * Rows row..row+8*nb-1 as nb bytes a column (blk[x*nb+k]); the top row of each byte is its most
 * significant bit when msb, else its least significant bit.
 */
static void band(Job *j, long row, int nb, int msb, int8_t *blk) {
    long end = row + 8L * nb, x;
    int t;
    memset(blk, 0, (size_t) j->w * nb);
    if (end > j->h) end = j->h;
    for (t = 0; row < end; row++, t++) {
        int8_t bit = (int8_t) (msb ? 0x80 >> (t & 7) : 0x01 << (t & 7));
        for (x = 0; x < j->w; x++)
            if (j->bw[row * j->w + x]) blk[x * nb + (t >> 3)] |= bit;
    }
}

static int colBlank(const int8_t *blk, long x, int nb) {
    int k;
    for (k = 0; k < nb; k++) if (blk[x * nb + k]) return 0;
    return 1;
}

/* ESC * m / pins a column by resolution, shared by the LQ, OKI and OLI drivers */
static void escMByDPI(int x, int y, int *escm, int *pick) {
    static const int table[][4] = {
        {60, 60, 0x00, 8}, {120, 60, 0x01, 8}, {240, 60, 0x03, 8}, {80, 60, 0x04, 8}, {90, 60, 0x06, 8},
        {60, 180, 0x20, 24}, {120, 180, 0x21, 24}, {90, 180, 0x26, 24}, {180, 180, 0x27, 24},
        {360, 180, 0x28, 24}, {180, 360, 0x47, 48}, {360, 360, 0x48, 48}};
    size_t i;
    for (i = 0; i < sizeof table / sizeof table[0]; i++)
        if (table[i][0] == x && table[i][1] == y) {
            *escm = table[i][2];
            *pick = table[i][3];
            return;
        }
}

/* a feed of n steps as 255-step chunks and the rest: [CR] ESC c1 [c2] count */
static void feed(Job *j, long n, int cr, int c1, int c2) {
    long counts = n / 255, i;
    for (i = 0; i < counts; i++) {
        if (cr) put(j, 0x0D);
        put(j, 0x1B); put(j, c1); if (c2) put(j, c2);
        put(j, 0xFF);
    }
    n %= 255;
    if (n != 0) {
        if (cr) put(j, 0x0D);
        put(j, 0x1B); put(j, c1); if (c2) put(j, c2);
        put(j, (int) n);
    }
}

/* ---------------- LQ (ESC/P 24-pin), as JLQDriver ---------------- */
static void lqColumns(Job *j, const int8_t *blk, int nb, int escm, float factor) {
    long wt = 0, width = j->w, blanks = 0, data = 0, m;
    int k;
    while (wt < width) {
        while (wt < width && colBlank(blk, wt, nb)) { wt++; blanks++; }
        blanks = (int) (blanks * factor);
        if (blanks > 0) { put(j, 0x1B); put(j, 0x5C); put(j, (int) (blanks % 256)); put(j, (int) (blanks / 256)); }
        blanks = 0;
        if (wt >= width) break;
        while (wt < width && !colBlank(blk, wt, nb)) { wt++; data++; }
        put(j, 0x1B); put(j, 0x2A); put(j, escm); put(j, (int) (data % 256)); put(j, (int) (data / 256));
        for (m = 0; m < data; m++)
            for (k = 0; k < nb; k++) put(j, blk[(wt - data + m) * nb + k]);
        data = 0;
    }
    put(j, 0x0D); put(j, 0x1B); put(j, 0x4A); put(j, 24);
}

static void encodeLQ(Job *j, long lX, long lY) {
    int escm = 0x27, pick = 24;
    long yPix, xPix, ht = 0, height = j->h;
    float lineFactor = 1, rowFactor = 1;
    int8_t *blk = malloc((size_t) j->w * 6 + 1);
    escMByDPI(j->xdpi, j->ydpi, &escm, &pick);
    put(j, 0x1B); put(j, 0x40);
    put(j, 0x1B); put(j, 0x32);
    put(j, 0x1B); put(j, 0x43); put(j, (int8_t) (int) (j->pageHeight / 25.4 * 6));
    yPix = labs(lY) * 180 / 254;
    feed(j, yPix, 1, lY > 0 ? 0x4A : 0x6A, 0);
    xPix = lX * 60 / 254;
    if (pick == 8) lineFactor = 3; else if (pick == 48) lineFactor = 0.5f;
    switch (j->xdpi) {
        case 60: rowFactor = 3; break;
        case 80: rowFactor = 2.25f; break;
        case 90: rowFactor = 2; break;
        case 120: rowFactor = 1.5f; break;
        case 240: rowFactor = 0.75f; break;
        case 360: rowFactor = 0.5f; break;
    }
    while (ht < height) {
        int skip = 0;
        while (ht < height && isBlank(j, ht)) { ht++; skip++; }
        if (skip > 0) feed(j, (int) (skip * lineFactor), 1, 0x4A, 0);
        if (ht >= height) break;
        if (xPix > 0) { put(j, 0x1B); put(j, 0x24); put(j, (int) (xPix % 256)); put(j, (int) (xPix / 256)); }
        band(j, ht, pick / 8, 1, blk);
        ht += pick;
        lqColumns(j, blk, pick / 8, escm, rowFactor);
    }
    put(j, 0x0C);
    free(blk);
}

/* ---------------- MP, as JMPDriver ---------------- */
static void encodeMP(Job *j, long lX, long lY) {
    int pick = 8, nb, k;
    long yPix, xPix, ht = 0, height = j->h, x;
    float lineFactor = j->ydpi == 72 ? 2.0f : 1.0f;
    int8_t *blk = malloc((size_t) j->w * 2 + 1);
    if (j->xdpi == 84 && j->ydpi == 72) pick = 8;
    else if (j->xdpi == 168 && j->ydpi == 144) pick = 16;
    put(j, 27); put(j, '@');
    yPix = labs(lY) * 144 / 254;
    feed(j, yPix, 1, lY > 0 ? 'J' : 'j', 0);
    xPix = lX * 168 / 254;
    nb = pick / 8;
    while (ht < height) {
        int skip = 0;
        while (ht < height && isBlank(j, ht)) { ht++; skip++; }
        if (skip > 0) feed(j, (int) (skip * lineFactor), 1, 'J', 0);
        if (ht >= height) break;
        if (xPix > 0) { put(j, 0x1b); put(j, 0x24); put(j, (int) (xPix % 256)); put(j, (int) (xPix / 256)); }
        band(j, ht, nb, 1, blk);
        ht += pick;
        put(j, 0x1b); put(j, '*'); put(j, nb == 1 ? 0 : 3);
        put(j, (int) (nb * (long) j->w % 256)); put(j, (int) (nb * (long) j->w / 256));
        for (x = 0; x < j->w; x++)
            for (k = 0; k < nb; k++) put(j, blk[x * nb + k]);
        put(j, 0x0d); put(j, 0x1b); put(j, 'J'); put(j, pick * (int) lineFactor);
    }
    put(j, 0x0C);
    free(blk);
}

/* ---------------- OKI, as JOKIDriver ---------------- */
static void encodeOKI(Job *j, long lX, long lY) {
    int escm = 0x27, pick = 0x18;
    long yPix, xPix, ht = 0, height = j->h;
    int8_t *blk = malloc((size_t) j->w * 3 + 1);
    escMByDPI(j->xdpi, j->ydpi, &escm, &pick);
    put(j, 0x18); put(j, 0x0d); put(j, 0x1b); put(j, 0x36);
    yPix = (long) (labs(lY) * 120.0 / 254.0);
    if (lY > 0) feed(j, yPix, 1, 0x25, 0x35);
    xPix = lX * 60L / 254;
    while (ht < height && pick == 0x18) {
        int skip = 0;
        while (ht < height && isBlank(j, ht)) { ht++; skip++; }
        if (skip > 0) feed(j, (int) ((int) (skip * 1.0f) / 180.0 * 120), 1, 0x25, 0x35);
        if (ht >= height) break;
        if (xPix > 0) { put(j, 0x1b); put(j, 0x25); put(j, 0x36); put(j, (int) (xPix % 0x100)); put(j, (int) (xPix / 0x100)); }
        band(j, ht, 3, 1, blk);
        ht += 24;
        {
            long c = 0, blanks = 0, data = 0, m;
            while (c < j->w) {
                while (c < j->w && colBlank(blk, c, 3)) { c++; blanks++; }
                if (blanks > 0) { put(j, 0x1b); put(j, 0x25); put(j, 0x33); put(j, (int) (blanks / 0x100)); put(j, (int) (blanks % 0x100)); }
                blanks = 0;
                if (c >= j->w) break;
                while (c < j->w && !colBlank(blk, c, 3)) { c++; data++; }
                put(j, 0x1b); put(j, 0x25); put(j, 0x31); put(j, (int) (data / 0x100)); put(j, (int) (data % 0x100));
                for (m = 0; m < data; m++) { put(j, blk[(c - data + m) * 3]); put(j, blk[(c - data + m) * 3 + 1]); put(j, blk[(c - data + m) * 3 + 2]); }
                data = 0;
            }
            put(j, 0x0d); put(j, 0x1b); put(j, 0x25); put(j, 0x35); put(j, 0x10);
        }
    }
    put(j, 0x0c);
    free(blk);
}

/* ---------------- OLI, as JOLIDriver ---------------- */
static void oliRow(Job *j, long yPix) {
    put(j, 13); put(j, 0x1b); put(j, 0x2f); put(j, '1');
    put(j, (int) (yPix / 1000)); put(j, (int) (yPix / 100 % 10)); put(j, (int) (yPix / 10 % 10)); put(j, (int) (yPix % 10));
}

static void oliData(Job *j, const int8_t *blk, long from, long count) {
    long m;
    int n;
    for (m = 0; m < count; m++)
        for (n = 0; n < 3; n++) {
            int8_t b = blk[(from + m) * 3 + n];
            put(j, b);
            if (b == 0x1B) put(j, 0x1B);
        }
}

static void encodeOLI(Job *j, long lX, long lY) {
    int escm = 0x27, pick = 24, imageModel = 0;
    long yPix, xPix, row = 0, height = j->h;
    int8_t *blk = malloc((size_t) j->w * 3 + 1);
    escMByDPI(j->xdpi, j->ydpi, &escm, &pick);
    yPix = lY * 240 / 254;
    if (yPix < 70) yPix = 70;
    oliRow(j, yPix);
    xPix = lX * 120 / 254;
    while (row < height && pick == 24) {
        int skip = 0;
        while (row < height && isBlank(j, row)) { row++; skip++; }
        if (skip > 0) { yPix += skip * 240 / 180; oliRow(j, yPix); }
        if (row >= height) break;
        if (xPix > 0) { put(j, 0x1b); put(j, 0x7c); put(j, 'A'); put(j, (int) (xPix / 100)); put(j, (int) (xPix / 10 % 10)); put(j, (int) (xPix % 10)); }
        if (!imageModel) { put(j, 0x1B); put(j, '!'); put(j, 71); put(j, '1'); imageModel = 1; }
        band(j, row, 3, 0, blk);
        row += 24;
        put(j, 0x1B); put(j, '1'); put(j, 0x41); put(j, '0'); put(j, '0'); put(j, '0');
        {
            int blankPos = 0, dataSize = 0, x;
            for (x = 0; x < j->w; x++) {
                if (!colBlank(blk, x, 3)) {
                    if (blankPos > 1) {
                        put(j, 0x1B); put(j, 'X'); put(j, blankPos / 100); put(j, blankPos / 10 % 10); put(j, blankPos % 10);
                        blankPos = 0;
                    } else if (blankPos == 1) {
                        dataSize++;
                        blankPos = 0;
                    }
                    dataSize++;
                    continue;
                }
                if (dataSize > 0) {
                    oliData(j, blk, x - dataSize, dataSize);
                    dataSize = 0;
                    blankPos = 0;
                }
                blankPos++;
            }
            if (dataSize > 0) oliData(j, blk, j->w - dataSize, dataSize);
        }
        put(j, 27); put(j, 0x32);
        yPix += 32;
        oliRow(j, yPix);
    }
    put(j, 27); put(j, 124); put(j, 65); put(j, 48); put(j, 48); put(j, 48);
    put(j, 12);
    free(blk);
}

/* ---------------- ESC/POS raster (EPOSA, EPOSTP) and column (EPOSM8), as the J drivers ---------------- */
/* GS v 0: the band's 24 rows from column from on, most significant bit first */
static void raster24(Job *j, const int8_t *blk, long from) {
    long cols = (j->w - from + 7) / 8, i;
    int t, k;
    put(j, 0x1D); put(j, 0x76); put(j, 0x30); put(j, 0); put(j, (int) (cols % 256)); put(j, (int) (cols / 256)); put(j, 24); put(j, 0);
    for (t = 0; t < 24; t++) {
        int8_t bit = (int8_t) (0x80 >> (t & 7)), data = 0;
        for (i = from, k = 0; i < j->w; i++) {
            data = (int8_t) (data | ((((blk[i * 3 + (t >> 3)] & bit) & 0xFF) << (t & 7)) >> k));
            if (++k == 8) { put(j, data); k = 0; data = 0; }
        }
        if (k > 0) put(j, data);
    }
}

/* EPOSA: 300 dpi, skips the band's blank left columns, feeds after each band, ends with FF; EPOSTP: 203 dpi, ends with NUL */
static void encodeEPOSRaster(Job *j, long lX, long lY, int eposa) {
    long yPix, xPix, ht = 0, height = j->h, dpi = eposa ? 300 : 203;
    int8_t *blk = malloc((size_t) j->w * 3 + 1);
    put(j, 0x1B); put(j, 0x40);
    yPix = labs(lY) * dpi / 254;
    if (lY > 0) feed(j, yPix, 0, 0x4A, 0);
    xPix = lX * dpi / 254;
    while (ht < height) {
        int skip = 0;
        long wt = 0;
        while (ht < height && isBlank(j, ht)) { ht++; skip++; }
        if (skip > 0) feed(j, skip, 0, 0x4A, 0);
        if (ht >= height) break;
        if (xPix > 0) { put(j, 0x1B); put(j, 0x24); put(j, (int) (xPix % 256)); put(j, (int) (xPix / 256)); }
        band(j, ht, 3, 1, blk);
        ht += 24;
        if (eposa) {
            while (wt < j->w && colBlank(blk, wt, 3)) wt++;
            if (wt > 0) { put(j, 0x1B); put(j, 0x24); put(j, (int) ((xPix + wt) % 256)); put(j, (int) ((xPix + wt) / 256)); }
        }
        raster24(j, blk, wt);
        if (eposa) { put(j, 0x1B); put(j, 0x4A); put(j, (int) (24.0f / j->ydpi * 203.0f)); }
    }
    put(j, eposa ? 0x0C : 0);
    free(blk);
}

static void encodeEPOSM8(Job *j, long lX, long lY) {
    int escm = 0, pick = 24, nb, k;
    long yPix, xPix, ht = 0, height = j->h, x;
    int8_t *blk = malloc((size_t) j->w * 3 + 1);
    if (j->xdpi == 101 && j->ydpi == 68) { escm = 0; pick = 8; }
    else if (j->xdpi == 203 && j->ydpi == 68) { escm = 1; pick = 8; }
    else if (j->xdpi == 203 && (j->ydpi == 101 || j->ydpi == 203)) { escm = 33; pick = 24; }
    put(j, 0x1B); put(j, '@');
    yPix = (long) (labs(lY) * 203.0f / 254.0f);
    if (yPix > 0) feed(j, yPix, 0, 0x4A, 0);
    xPix = lX * 203 / 254;
    nb = pick / 8;
    while (ht < height) {
        int skip = 0;
        while (ht < height && isBlank(j, ht)) { ht++; skip++; }
        if (skip > 0) feed(j, (int) (skip * 1.0f), 0, 0x4A, 0);
        if (ht >= height) break;
        if (xPix > 0) { put(j, 0x1B); put(j, '$'); put(j, (int) (xPix % 256)); put(j, (int) (xPix / 256)); }
        band(j, ht, nb, 1, blk);
        ht += pick;
        put(j, 0x1B); put(j, '3'); put(j, 0);
        put(j, 0x1B); put(j, '*'); put(j, escm); put(j, j->w % 256); put(j, j->w / 256);
        for (x = 0; x < j->w; x++)
            for (k = 0; k < nb; k++) put(j, blk[x * nb + k]);
        put(j, 0x0D);
    }
    put(j, 0x1B); put(j, '2'); put(j, 0);
    free(blk);
}

/* ---------------- formats written from their public descriptions ---------------- */

/* packed rows, 1 = black, most significant bit first */
static int rowByte(Job *j, long y, long bx) {
    int v = 0, b;
    for (b = 0; b < 8; b++) {
        long x = bx * 8 + b;
        if (x < j->w && j->bw[y * j->w + x]) v |= 0x80 >> b;
    }
    return v;
}

static long dots(long tenthMm, int dpi) {
    return tenthMm * dpi / 254;
}

/* ZPL: ^GFA with plain hex, or with ZPL's compressed hex (repeat counts, ',' and ':') */
static void zplRepeat(Job *j, int count, char c) {
    while (count > 0) {
        if (count >= 20) {
            int n = count >= 400 ? 400 : count / 20 * 20;
            put(j, 'g' + n / 20 - 1);
            count -= n;
        } else {
            put(j, 'G' + count - 1);
            count = 0;
        }
    }
    put(j, c);
}

static void encodeZPL(Job *j, long lX, long lY, int compressed) {
    static const char hex[] = "0123456789ABCDEF";
    long rowBytes = (j->w + 7) / 8, total = rowBytes * j->h, y, bx;
    char *prev = NULL, *cur = malloc((size_t) rowBytes * 2 + 1);
    putf(j, "^XA^LL%ld^FO%ld,%ld^GFA,%ld,", (long) (j->pageHeight * j->ydpi / 25.4), dots(lX, j->xdpi), dots(lY, j->ydpi), total);
    putf(j, "%ld,%ld,", total, rowBytes, 0, 0);
    if (compressed) prev = malloc((size_t) rowBytes * 2 + 1);
    for (y = 0; y < j->h; y++) {
        for (bx = 0; bx < rowBytes; bx++) {
            int v = rowByte(j, y, bx);
            cur[bx * 2] = hex[v >> 4];
            cur[bx * 2 + 1] = hex[v & 15];
        }
        if (!compressed) {
            for (bx = 0; bx < rowBytes * 2; bx++) put(j, cur[bx]);
        } else if (y > 0 && memcmp(prev, cur, (size_t) rowBytes * 2) == 0) {
            put(j, ':');
        } else {
            long n = rowBytes * 2, i = 0, end = n;
            while (end > 0 && cur[end - 1] == '0') end--;
            while (i < end) {
                long r = i;
                while (r < end && cur[r] == cur[i]) r++;
                if (r - i > 1) zplRepeat(j, (int) (r - i), cur[i]);
                else put(j, cur[i]);
                i = r;
            }
            if (end < n) put(j, ',');
            memcpy(prev, cur, (size_t) n);
        }
    }
    putText(j, "^FS^XZ");
    free(cur);
    free(prev);
}

/* ESC/POS: store the raster with GS 8 L (function 112), print it with GS ( L (function 50) */
static void encodeGS8L(Job *j, long lX, long lY) {
    long rowBytes = (j->w + 7) / 8, maxRows = (long) (j->pageHeight * j->ydpi / 25.4), rows = j->h, y, bx, count;
    long xPix = dots(lX, j->xdpi);
    if (maxRows > 0 && rows > maxRows) rows = maxRows;
    count = 10 + rowBytes * rows;
    put(j, 0x1B); put(j, 0x40);
    feed(j, dots(lY, j->ydpi) > 0 ? dots(lY, j->ydpi) : 0, 0, 0x4A, 0);
    put(j, 0x1D); put(j, 'L'); put(j, (int) (xPix % 256)); put(j, (int) (xPix / 256));
    put(j, 0x1D); put(j, '8'); put(j, 'L');
    put(j, (int) (count & 0xFF)); put(j, (int) (count >> 8 & 0xFF)); put(j, (int) (count >> 16 & 0xFF)); put(j, (int) (count >> 24 & 0xFF));
    put(j, 48); put(j, 112); put(j, 48); put(j, 1); put(j, 1); put(j, 49);
    put(j, (int) (rowBytes * 8 % 256)); put(j, (int) (rowBytes * 8 / 256)); put(j, (int) (rows % 256)); put(j, (int) (rows / 256));
    for (y = 0; y < rows; y++)
        for (bx = 0; bx < rowBytes; bx++) put(j, rowByte(j, y, bx));
    put(j, 0x1D); put(j, '('); put(j, 'L'); put(j, 2); put(j, 0); put(j, 48); put(j, 50);
}

/* CPCL label with EXPANDED-GRAPHICS (hex) or COMPRESSED-GRAPHICS (binary) */
static void encodeCPCL(Job *j, long lX, long lY, int binary) {
    static const char hex[] = "0123456789ABCDEF";
    long rowBytes = (j->w + 7) / 8, y, bx;
    long height = (long) (j->pageHeight * j->ydpi / 25.4);
    putf(j, "! 0 %ld %ld %ld 1\r\n", j->xdpi, j->ydpi, height, 0);
    putf(j, binary ? "CG %ld %ld %ld %ld " : "EG %ld %ld %ld %ld ", rowBytes, j->h, dots(lX, j->xdpi), dots(lY, j->ydpi));
    for (y = 0; y < j->h; y++)
        for (bx = 0; bx < rowBytes; bx++) {
            int v = rowByte(j, y, bx);
            if (binary) put(j, v);
            else { put(j, hex[v >> 4]); put(j, hex[v & 15]); }
        }
    putText(j, "\r\nPRINT\r\n");
}

/* ---------------- binarisation ---------------- */
static int grayOf(int r, int g, int b) {
    return (r * 299 + g * 587 + b * 114) / 1000;
}

/* threshold 0: the valley between the two histogram peaks; 256: Otsu; else that value */
static int cutOff(const long *hist, long n, int threshold) {
    if (threshold > 0 && threshold < 256) return threshold;
    if (threshold == 256) {
        double sum = 0, sumB = 0, best = -1;
        long wB = 0;
        int t, cut = 128;
        for (t = 0; t < 256; t++) sum += (double) t * hist[t];
        for (t = 0; t < 256; t++) {
            double mB, mF, between;
            wB += hist[t];
            if (wB == 0) continue;
            if (wB == n) break;
            sumB += (double) t * hist[t];
            mB = sumB / wB;
            mF = (sum - sumB) / (n - wB);
            between = (double) wB * (n - wB) * (mB - mF) * (mB - mF);
            if (between > best) { best = between; cut = t + 1; }
        }
        return cut;
    } else {
        double h[256], s[256];
        int t, iter;
        for (t = 0; t < 256; t++) h[t] = hist[t];
        for (iter = 0; iter < 1000; iter++) {
            int peaks[2], found = 0;
            for (t = 0; t < 256; t++) {
                double left = t > 0 ? h[t - 1] : 0, right = t < 255 ? h[t + 1] : 0;
                if (h[t] > left && h[t] >= right) {
                    if (found < 2) peaks[found] = t;
                    found++;
                }
            }
            if (found == 2) {
                int valley = peaks[0], v;
                for (v = peaks[0]; v <= peaks[1]; v++) if (h[v] < h[valley]) valley = v;
                /* the middle of the lowest stretch between the peaks */
                for (v = valley; v < peaks[1] && h[v + 1] == h[valley]; v++) ;
                return (valley + v) / 2 + 1;
            }
            if (found < 2) break;
            for (t = 0; t < 256; t++)
                s[t] = ((t > 0 ? h[t - 1] : h[t]) + h[t] + (t < 255 ? h[t + 1] : h[t])) / 3;
            memcpy(h, s, sizeof h);
        }
        return 128;
    }
}

/* gray from pixels (ARGB ints when argb, else R,G,B,A bytes with stride) into job->bw and blank */
static int prepare(Job *j, const void *pixels, int argb, int stride, int threshold) {
    long hist[256] = {0}, x, y, n = (long) j->w * j->h;
    unsigned char *gray = malloc((size_t) n + 1);
    int cut;
    j->bw = malloc((size_t) n + 1);
    j->blank = malloc((size_t) j->h + 1);
    if (!gray || !j->bw || !j->blank) { free(gray); return 0; }
    for (y = 0; y < j->h; y++)
        for (x = 0; x < j->w; x++) {
            int r, g, b;
            if (argb) {
                uint32_t c = ((const uint32_t *) pixels)[y * j->w + x];
                r = c >> 16 & 255; g = c >> 8 & 255; b = c & 255;
            } else {
                const unsigned char *p = (const unsigned char *) pixels + y * stride + x * 4;
                r = p[0]; g = p[1]; b = p[2];
            }
            gray[y * j->w + x] = (unsigned char) grayOf(r, g, b);
            hist[gray[y * j->w + x]]++;
        }
    cut = cutOff(hist, n, threshold);
    for (y = 0; y < j->h; y++) {
        j->blank[y] = 1;
        for (x = 0; x < j->w; x++) {
            j->bw[y * j->w + x] = gray[y * j->w + x] < cut;
            if (j->bw[y * j->w + x]) j->blank[y] = 0;
        }
    }
    free(gray);
    return 1;
}

enum { LQ, MP, OKI, OLI, EPOSA, EPOSTP, EPOSM8, ZPL, ZPLC, GS8L, CPCLEG, CPCLCG };

static void throwInvalid(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/security/InvalidParameterException");
    if (cls) (*env)->ThrowNew(env, cls, message);
}

static jint run(JNIEnv *env, int format, const void *pixels, int argb, int stride, int w, int h, jlong lX, jlong lY,
                jbyteArray out, int xdpi, int ydpi, int pageHeight, int threshold) {
    Job job;
    memset(&job, 0, sizeof job);
    if (w <= 0 || h <= 0 || out == NULL || xdpi <= 0 || ydpi <= 0) {
        throwInvalid(env, "bad bitmap, output or DPI");
        return 0;
    }
    job.w = w; job.h = h; job.xdpi = xdpi; job.ydpi = ydpi; job.pageHeight = pageHeight;
    job.cap = (*env)->GetArrayLength(env, out);
    job.out = (int8_t *) (*env)->GetByteArrayElements(env, out, NULL);
    if (!prepare(&job, pixels, argb, stride, threshold)) {
        (*env)->ReleaseByteArrayElements(env, out, (jbyte *) job.out, 0);
        free(job.bw); free(job.blank);
        throwInvalid(env, "out of memory");
        return 0;
    }
    switch (format) {
        case LQ: encodeLQ(&job, lX, lY); break;
        case MP: encodeMP(&job, lX, lY); break;
        case OKI: encodeOKI(&job, lX, lY); break;
        case OLI: encodeOLI(&job, lX, lY); break;
        case EPOSA: encodeEPOSRaster(&job, lX, lY, 1); break;
        case EPOSTP: encodeEPOSRaster(&job, lX, lY, 0); break;
        case EPOSM8: encodeEPOSM8(&job, lX, lY); break;
        case ZPL: encodeZPL(&job, lX, lY, 0); break;
        case ZPLC: encodeZPL(&job, lX, lY, 1); break;
        case GS8L: encodeGS8L(&job, lX, lY); break;
        case CPCLEG: encodeCPCL(&job, lX, lY, 0); break;
        case CPCLCG: encodeCPCL(&job, lX, lY, 1); break;
    }
    (*env)->ReleaseByteArrayElements(env, out, (jbyte *) job.out, 0);
    free(job.bw); free(job.blank);
    if (job.overflow) {
        throwInvalid(env, "output buffer too small");
        return 0;
    }
    return (jint) job.pos;
}

static jint fromBytes(JNIEnv *env, int format, jbyteArray data, jint stride, jint w, jint h, jlong lX, jlong lY,
                      jbyteArray out, jint xdpi, jint ydpi, jint pageHeight, jint threshold) {
    jint result;
    jbyte *pixels;
    if (data == NULL || stride < w * 4 || (*env)->GetArrayLength(env, data) < (jlong) stride * h) {
        throwInvalid(env, "pixel data too short");
        return 0;
    }
    pixels = (*env)->GetByteArrayElements(env, data, NULL);
    result = run(env, format, pixels, 0, stride, w, h, lX, lY, out, xdpi, ydpi, pageHeight, threshold);
    (*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);
    return result;
}

/* the pixels of an android.graphics.Bitmap as ARGB ints, through its Java methods */
static jintArray bitmapPixels(JNIEnv *env, jobject bitmap, jint *w, jint *h) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jintArray pixels;
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) return NULL;
    pixels = (*env)->NewIntArray(env, *w * *h);
    if (pixels == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           pixels, 0, *w, 0, 0, *w, *h);
    return (*env)->ExceptionCheck(env) ? NULL : pixels;
}

static jint fromBitmap(JNIEnv *env, int format, jobject bitmap, jlong lX, jlong lY, jbyteArray out,
                       jint xdpi, jint ydpi, jint pageHeight, jint threshold) {
    jint w, h, result;
    jintArray array;
    jint *pixels;
    if (bitmap == NULL) {
        throwInvalid(env, "no bitmap");
        return 0;
    }
    array = bitmapPixels(env, bitmap, &w, &h);
    if (array == NULL) {
        if (!(*env)->ExceptionCheck(env)) throwInvalid(env, "empty bitmap");
        return 0;
    }
    pixels = (*env)->GetIntArrayElements(env, array, NULL);
    result = run(env, format, pixels, 1, 0, w, h, lX, lY, out, xdpi, ydpi, pageHeight, threshold);
    (*env)->ReleaseIntArrayElements(env, array, pixels, JNI_ABORT);
    return result;
}

#define NATIVES(NAME, FORMAT) \
    JNIEXPORT jint JNICALL Java_cn_com_quadarix_driver_NativeDriver_RemixBmpDataIn##NAME(JNIEnv *env, jclass cls, \
            jbyteArray data, jint stride, jint w, jint h, jlong lX, jlong lY, jbyteArray out, jint xdpi, jint ydpi, \
            jint pageHeight, jint threshold) { \
        return fromBytes(env, FORMAT, data, stride, w, h, lX, lY, out, xdpi, ydpi, pageHeight, threshold); \
    } \
    JNIEXPORT jint JNICALL Java_cn_com_quadarix_driver_NativeDriver_RemixBmpIn##NAME(JNIEnv *env, jclass cls, \
            jobject bitmap, jlong lX, jlong lY, jbyteArray out, jint xdpi, jint ydpi, jint pageHeight, jint threshold) { \
        return fromBitmap(env, FORMAT, bitmap, lX, lY, out, xdpi, ydpi, pageHeight, threshold); \
    }

NATIVES(LQ, LQ)
NATIVES(MP, MP)
NATIVES(OKI, OKI)
NATIVES(OLI, OLI)
NATIVES(EPOSA, EPOSA)
NATIVES(EPOSTP, EPOSTP)
NATIVES(EPOSM8, EPOSM8)
NATIVES(ZPL, ZPL)
NATIVES(ZPLC, ZPLC)
NATIVES(EPOSGS8L, GS8L)
NATIVES(EPOSCPCLEG, CPCLEG)
NATIVES(EPOSCPCLCG, CPCLCG)

/* out gets the black-and-white (gray) version of in, through Bitmap.getPixels/setPixels */
static void recolour(JNIEnv *env, jobject in, jobject outBitmap, int threshold, int binary) {
    jint w, h, i, n, cut = 0;
    jintArray array = bitmapPixels(env, in, &w, &h);
    jint *pixels;
    if (array == NULL) {
        if (!(*env)->ExceptionCheck(env)) throwInvalid(env, "empty bitmap");
        return;
    }
    n = w * h;
    pixels = (*env)->GetIntArrayElements(env, array, NULL);
    if (binary) {
        long hist[256] = {0};
        for (i = 0; i < n; i++) hist[grayOf(pixels[i] >> 16 & 255, pixels[i] >> 8 & 255, pixels[i] & 255)]++;
        cut = cutOff(hist, n, threshold);
    }
    for (i = 0; i < n; i++) {
        uint32_t c = (uint32_t) pixels[i];
        int g = grayOf(c >> 16 & 255, c >> 8 & 255, c & 255);
        if (binary) g = g < cut ? 0 : 255;
        pixels[i] = (jint) ((c & 0xFF000000u) | (uint32_t) g << 16 | (uint32_t) g << 8 | (uint32_t) g);
    }
    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
    (*env)->CallVoidMethod(env, outBitmap,
                           (*env)->GetMethodID(env, (*env)->GetObjectClass(env, outBitmap), "setPixels", "([IIIIIII)V"),
                           array, 0, w, 0, 0, w, h);
}

JNIEXPORT void JNICALL Java_cn_com_quadarix_driver_NativeDriver_binaryBitmap(JNIEnv *env, jclass cls, jobject in,
                                                                          jobject out, jint threshold) {
    recolour(env, in, out, threshold, 1);
}

JNIEXPORT void JNICALL Java_cn_com_quadarix_driver_NativeDriver_grayBitmap(JNIEnv *env, jclass cls, jobject in,
                                                                        jobject out) {
    recolour(env, in, out, 0, 0);
}
