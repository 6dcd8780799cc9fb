/*
 * Shared image work of the native stand-ins in this folder (they stand in for vendor fingerprint
 * libraries these machines lack): block statistics, a 16x16 ridge-orientation field as the
 * feature, its comparison, and bilinear resampling.
 */
#ifndef FINGERPRINT_STUB_H
#define FINGERPRINT_STUB_H

#include <jni.h>
#include <math.h>
#include <string.h>

#define GRID 16
#define CELLS (GRID * GRID)
#define BACKGROUND 255

/* The libraries get bare pixel arrays: the size follows from the length. */
static void image_size(int length, int *width, int *height) {
    static const int sizes[][2] = {{152, 200}, {256, 288}, {256, 360}, {320, 240}, {400, 500}, {300, 400}, {208, 288}};
    for (unsigned i = 0; i < sizeof(sizes) / sizeof(sizes[0]); i++) {
        if (sizes[i][0] * sizes[i][1] == length) {
            *width = sizes[i][0];
            *height = sizes[i][1];
            return;
        }
    }
    *width = 256;
    *height = length / 256;
}

/* Grey-level spread (standard deviation) of the block [x0,x1) x [y0,y1). */
static double block_spread(const unsigned char *img, int width, int x0, int y0, int x1, int y1) {
    double sum = 0, sum2 = 0;
    int n = 0;
    for (int y = y0; y < y1; y++)
        for (int x = x0; x < x1; x++) {
            double v = img[y * width + x];
            sum += v;
            sum2 += v * v;
            n++;
        }
    if (n == 0) return 0;
    double mean = sum / n, var = sum2 / n - mean * mean;
    return var > 0 ? sqrt(var) : 0;
}

/* Share (0 to 100) of 16x16 blocks whose spread reaches min_spread. */
static int covered_percent(const unsigned char *img, int width, int height, double min_spread) {
    int blocks = 0, covered = 0;
    for (int y = 0; y + 16 <= height; y += 16)
        for (int x = 0; x + 16 <= width; x += 16) {
            blocks++;
            if (block_spread(img, width, x, y, x + 16, y + 16) >= min_spread) covered++;
        }
    return blocks ? covered * 100 / blocks : 0;
}

/*
 * Ridge orientation of each cell of a 16x16 grid laid over the image, in degrees (0 to 179), and
 * its coherence (0 to 100); BACKGROUND where the cell holds no ridges. Returns the ridge cells.
 */
static int orientation_field(const unsigned char *img, int width, int height, unsigned char *angle, unsigned char *coherence) {
    int found = 0;
    for (int gy = 0; gy < GRID; gy++)
        for (int gx = 0; gx < GRID; gx++) {
            int x0 = gx * width / GRID, x1 = (gx + 1) * width / GRID;
            int y0 = gy * height / GRID, y1 = (gy + 1) * height / GRID;
            double gxx = 0, gyy = 0, gxy = 0;
            for (int y = y0 > 0 ? y0 : 1; y < y1 && y < height - 1; y++)
                for (int x = x0 > 0 ? x0 : 1; x < x1 && x < width - 1; x++) {
                    double dx = img[y * width + x + 1] - img[y * width + x - 1];
                    double dy = img[(y + 1) * width + x] - img[(y - 1) * width + x];
                    gxx += dx * dx;
                    gyy += dy * dy;
                    gxy += dx * dy;
                }
            int cell = gy * GRID + gx;
            double energy = gxx + gyy;
            double coh = energy > 0 ? sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / energy : 0;
            if (block_spread(img, width, x0, y0, x1, y1) < 12 || coh < 0.2) {
                angle[cell] = BACKGROUND;
                if (coherence) coherence[cell] = BACKGROUND;
                continue;
            }
            double degrees = (0.5 * atan2(2 * gxy, gxx - gyy)) * 180.0 / M_PI + 90.0;
            angle[cell] = (unsigned char) ((int) lround(degrees) % 180);
            if (coherence) coherence[cell] = (unsigned char) lround(coh * 100);
            found++;
        }
    return found;
}

/* 0 to 100: how well two orientation fields agree where both hold ridges. */
static int orientation_score(const unsigned char *a, const unsigned char *b) {
    int shared = 0, either = 0;
    double difference = 0;
    for (int i = 0; i < CELLS; i++) {
        if (a[i] == BACKGROUND && b[i] == BACKGROUND) continue;
        either++;
        if (a[i] == BACKGROUND || b[i] == BACKGROUND) continue;
        int d = a[i] > b[i] ? a[i] - b[i] : b[i] - a[i];
        difference += d > 90 ? 180 - d : d;
        shared++;
    }
    if (shared == 0) return 0;
    double agreement = 1.0 - difference / shared / 45.0;
    if (agreement < 0) agreement = 0;
    return (int) lround(100.0 * agreement * shared / either);
}

/* The score two fields need to count as one finger at a security level. */
static int match_threshold(int level) {
    int threshold = 50 + 5 * level;
    return threshold > 95 ? 95 : threshold;
}

/* Circular mean of three orientation fields, cell by cell; BACKGROUND where fewer than two hold ridges. */
static void merge_fields(const unsigned char *f0, const unsigned char *f1, const unsigned char *f2, unsigned char *out) {
    const unsigned char *fields[3] = {f0, f1, f2};
    for (int i = 0; i < CELLS; i++) {
        double s = 0, c = 0;
        int n = 0;
        for (int k = 0; k < 3; k++) {
            if (fields[k][i] == BACKGROUND) continue;
            double r = fields[k][i] * M_PI / 90.0;
            s += sin(r);
            c += cos(r);
            n++;
        }
        out[i] = n < 2 ? BACKGROUND : (unsigned char) ((int) lround((atan2(s, c) * 90.0 / M_PI) + 180) % 180);
    }
}

/* Bilinear resampling of a src_w x src_h image to dst_w x dst_h. */
static void resample(const unsigned char *src, int src_w, int src_h, unsigned char *dst, int dst_w, int dst_h) {
    for (int y = 0; y < dst_h; y++)
        for (int x = 0; x < dst_w; x++) {
            double sx = (x + 0.5) * src_w / dst_w - 0.5, sy = (y + 0.5) * src_h / dst_h - 0.5;
            if (sx < 0) sx = 0;
            if (sy < 0) sy = 0;
            int x0 = (int) sx, y0 = (int) sy;
            int x1 = x0 + 1 < src_w ? x0 + 1 : x0, y1 = y0 + 1 < src_h ? y0 + 1 : y0;
            double fx = sx - x0, fy = sy - y0;
            double top = src[y0 * src_w + x0] * (1 - fx) + src[y0 * src_w + x1] * fx;
            double bottom = src[y1 * src_w + x0] * (1 - fx) + src[y1 * src_w + x1] * fx;
            dst[y * dst_w + x] = (unsigned char) lround(top * (1 - fy) + bottom * fy);
        }
}

#endif
