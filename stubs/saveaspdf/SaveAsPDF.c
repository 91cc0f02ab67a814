/*
 * Stand-in for the SaveAsPDF native library, whose Objective-C class SaveAsPDF answers
 * "convert:out:" by re-saving a PDF through macOS's PDF engine (a repair). Here the
 * Objective-C bridge stand-in hands that message on as SaveAsPDF_convert_out (the library is
 * built as libSaveAsPDF.so and found through java.library.path). Linux has no such engine, so
 * the re-save is a faithful copy: the input must be a PDF; the output is written whole, or
 * removed. Answers 1 (YES) when the output is written, else 0 (NO).
 */
#include <stdio.h>
#include <string.h>

int SaveAsPDF_convert_out(const char *in_path, const char *out_path)
{
    char buf[65536];
    size_t n;
    int ok;
    FILE *in, *out;

    fprintf(stderr, "SaveAsPDF stand-in: %s -> %s\n", in_path, out_path);
    in = fopen(in_path, "rb");
    if (in == NULL) {
        return 0;
    }
    n = fread(buf, 1, sizeof(buf), in);
    if (n < 5 || memcmp(buf, "%PDF-", 5) != 0) {
        fclose(in);
        return 0;
    }
    out = fopen(out_path, "wb");
    if (out == NULL) {
        fclose(in);
        return 0;
    }
    ok = 1;
    while (n > 0 && ok) {
        ok = fwrite(buf, 1, n, out) == n;
        n = fread(buf, 1, sizeof(buf), in);
    }
    ok = ok && !ferror(in);
    fclose(in);
    ok = fclose(out) == 0 && ok;
    if (!ok) {
        remove(out_path);
    }
    return ok;
}
