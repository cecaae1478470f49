/*
 * Prints a page-build plan to standard output and keeps no state.
 */
package org.elneno.fsm;

public class FrameSequenceLoggerExact {
  public static void main(String[] args) {
    // 28 pages with blocks of 10 gives the regions 1–10, 11–20 and 21–28.
    new FrameSequenceLoggerExact().simulate(28, 10);
  }

  public void simulate(int totalPages, int largestBlock) {
    System.out.println("=== Framesession Build Plan (EXACT pattern) ===");
    System.out.printf("Total pages: %d | Largest block: %d (halving)\n", totalPages, largestBlock);
    System.out.println("----------------------------------------------------------------");

    for (int start = 1; start <= totalPages; start += largestBlock) {
      int end = Math.min(start + largestBlock - 1, totalPages);
      if (start > end) break;

      // For region 1–10 this gives half=5, front 1..5 and back 6..10; for 21–28 it gives front
      // 21..25 and back 26..28.
      int half = Math.max(1, largestBlock / 2);
      int a1 = start;
      int b1 = Math.min(a1 + half - 1, end);
      int a2 = b1 + 1;
      int b2 = end;

      int p = 1;
      // The "half" label prints b1, the last page of the front half, not the half size.
      System.out.printf("\nRegion %d–%d (half=%d)\n", start, end, b1);

      // (1) Build FRONT half
      System.out.printf("%2d) build  %d  SNAP\n", p++, a1);
      // With a front half of one page, no append line is printed.
      if (a1 + 1 <= b1) {
        System.out.printf("%2d) append %d..%d  SNAP\n", p++, a1 + 1, b1);
      }

      // (2) Append BACK half (in place)
      if (a2 <= b2) {
        System.out.printf("%2d) append %d..%d  SNAP\n", p++, a2, b2);
      }

      // (3) Clear
      System.out.printf("%2d) CLEAR\n", p++);

      // (4) Build from the half boundary, then append the BACK half
      System.out.printf("%2d) build  %d  SNAP\n", p++, b1);
      if (a2 <= b2) {
        System.out.printf("%2d) append %d..%d  SNAP\n", p++, a2, b2);
      }

      // (5) Clear
      System.out.printf("%2d) CLEAR\n", p++);

      // (6) Walk pages one by one
      for (int pg = start; pg <= end; pg++) {
        // In region 1–10, pages 1, 5 and 10 are skipped, so the walk prints 2, 3, 4, 6, 7, 8 and
        // 9.
        if (pg == a1 || pg == b1 || pg == b2) continue; // skip seeds
        System.out.printf("%2d) build  %d  SNAP\n", p++, pg);
      }
    }
  }
}
