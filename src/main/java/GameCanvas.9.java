import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean exitRequested;
    private static boolean ready2;
    private static long startTime;
    private static long elapsedTime;
    private static long frameTime;
    private static byte[] data;
    private static boolean busy;
    private static int lineHeight;
    private static int letterSpacing;
    private static byte[][] tileRows;
    private static int charCount;
    private static int scale;
    private static byte[][] optionRows;
    private static byte[][] itemRows;
    private static int[] colors;
    private static Image backImage;
    private static Graphics graphics;
    public static int cameraX;
    private static int contentHeight;
    private static int activeCount;
    private static int actionFlags;
    private static int stateFlags;
    private static int boardWidth;
    private static boolean autoMode;
    private static int countLimit;
    private static int countReached;
    private static String playerName;
    private static String demoUrl;
    private static boolean altLayout;
    private static int leftKeyCode;
    private static int minY;
    private static int cursorLimit;
    private static Crashmi midlet;
    public static int currentState;
    private static int initialLevel;
    private static AssetLoader assetLoader;
    private static short[] itemCodes;
    private static short[] screenKinds;
    private static short[] backgroundTable;
    private static int idleFlagA;
    private static int idleFlagB;
    private static int idleFlagC;
    private static int historyDepth;
    private static Image logoImage;
    private static Image buttonIconA;
    private static Image buttonIconE;
    private static Image buttonIconC;
    private static Image buttonIconB;
    private static Image buttonIconD;
    private static byte leftButtonCode;
    private static byte rightButtonCode;
    private static Image frameImage;
    private static short marginX;
    private static short areaHeight;
    private static short rowsVisible;
    private static short columnX;
    private static short topY;
    private static short cellWidth2;
    private static short cellHeight2;
    private static short phaseTopY;
    private static byte[] rowHeights;
    private static short firstVisibleIdx;
    private static short lastVisibleIdx;
    private static boolean initialized;
    private static Image overlayImage2;
    private static int idleFlagE;
    private static int maxScroll;
    private static int animFrame;
    private static int areaWidth;
    private static int cellSpan;
    private static int[] selectionSizes;
    private static int phase3;
    private static short arrowLeftX;
    private static short arrowLeftY;
    private static short arrowRightX;
    private static short arrowRightY;
    private static short pageOffset;
    private static short itemStartX;
    private static int phase4;
    private static boolean scrollable;
    private static int rowDrawHeight;
    private static int pageIndex;
    private static int visibleItemCount;
    private static int totalHeight;
    private static int totalItems;
    private static int headerHeight;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean altToggle;
    private static boolean pauseFlag;
    private static short altCodeA;
    private static short altCodeB;

    private static void drawFrame(Graphics graphics, int x, int y) {
        // The clip is shared Graphics state, so it is reset to the whole 240 x 320 screen before
        // the image is centred on x, y.
        graphics.setClip(0, 0, 240, 320);

        graphics.drawImage(frameImage, x, y, Graphics.HCENTER | Graphics.VCENTER);


    }

    /**
     * Icon codes run from 1 to 5; 0 or any other value draws nothing.
     */
    private static void drawIcon(Graphics graphics, int x, int anchor, byte index) {
        Image i = null;
        switch (index) {
            case 1:
                i = buttonIconA;
                break;
            case 2:
                i = buttonIconB;
                break;
            case 3:
                i = buttonIconC;
                break;
            case 4:
                i = buttonIconD;
                break;
            case 5:
                i = buttonIconE;
                break;
            default:
                break;
        }
        if (i != null) {
            // soft key icons sit on the bottom line of the screen
            graphics.drawImage(i, x, 317, anchor);
        }
    }

    private static void drawSoftKeys(Graphics graphics) {
        if (allFlagBitsSet()) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        // altLayout swaps the side each code is drawn on.
        if (!altLayout) {
            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the icons sit in the bottom
            // corners, 6 pixels in.
            drawIcon(graphics, 6, 36, leftButtonCode);
            drawIcon(graphics, 234, 40, rightButtonCode);
        } else {
            drawIcon(graphics, 6, 36, rightButtonCode);
            drawIcon(graphics, 234, 40, leftButtonCode);
        }

    }

    // heights of the entries of the current list, which ends at the code -1
    private static void measureRows(int width) {
        int index = idleFlagB;
        int j = 0;
        totalHeight = 0;
        totalItems = 0;
        visibleItemCount = 0;
        // The first entry is measured before the end code is checked, so a list needs at least one
        // entry before its -1. rowHeights is indexed from 0 for the entry at idleFlagB.
        do {
            int count = 0;
            short code = itemCodes[index];
            if (isInRange(code)) {
                count = countLines(code, width);
            }
            rowHeights[j] = (byte) (count * cellHeight2);
            totalHeight += rowHeights[j];
            totalItems += count;
            j++;
            // An entry counts as visible only while the running height fits the area minus the
            // header and two arrow lines, and only if it has lines. E.g. areaHeight 304, no header
            // and cellHeight2 16 give a limit of 272 pixels.
            if (totalHeight <= areaHeight - headerHeight - 2 * cellHeight2 && count != 0) {
                visibleItemCount++;
            }
            index++;
        } while (itemCodes[index] != -1);
    }

    /**
     * Finds the smallest pageIndex for which the visibleItemCount - pageIndex - 1 entries after
     * the selection all lie before the -1 end code. It always stops by pageIndex =
     * visibleItemCount - 1, when the inner loop runs zero times.
     */
    private static void findPageIndex() {
        pageIndex = -1;
        boolean loop;
        do {
            pageIndex++;
            int nextIndex = idleFlagC;
            loop = false;
            for (int j = 0; j < visibleItemCount - pageIndex - 1; j++) {
                nextIndex = nextItem(nextIndex);
                if (itemCodes[nextIndex] == -1) {
                    loop = true;
                    break;
                }
            }
        } while (loop);
    }

    /**
     * Sets firstVisibleIdx, lastVisibleIdx and visibleItemCount so that the selected entry
     * idleFlagC is on the page, with pageIndex entries above it where the list allows.
     */
    private static void layoutRows() {
        if (scrollable) {
            visibleItemCount = 0;
            int startIdx = idleFlagC;
            // step back pageIndex entries from the selected one
            for (int j = 0; j < pageIndex; j++) {
                int idx2;
                if (idleFlagA == 6 || idleFlagA == 0) {
                    // Plain lists wrap from the first row straight to the last.
                    idx2 = startIdx == 0 ? itemRows.length - 1 : startIdx - 1;
                } else {
                    idx2 = startIdx;
                    // Steps back to the previous entry whose code is in range. On passing the
                    // start of the list (index below 0 or the -1 of an earlier list), it jumps
                    // forward to the last entry before this list's -1, so stepping back wraps.
                    do {
                        idx2--;
                        if (idx2 < 0 || itemCodes[idx2] == -1) {
                            while (itemCodes[idx2 + 1] != -1) {
                                idx2++;
                            }
                        }
                    } while (!isInRange(itemCodes[idx2]));
                }
                startIdx = idx2;
            }
            boolean flag = false;
            firstVisibleIdx = (short) startIdx;
            lastVisibleIdx = (short) startIdx;
            // One line is kept above the rows and one below for the scroll arrows: used starts at
            // the header plus one line, and remaining stops one line short of the area.
            int used = headerHeight + cellHeight2;
            int index = startIdx;
            int remaining = areaHeight - cellHeight2;
            int height;
            // Ends only when a row overflows after the selected entry has been placed. A
            // scrollable list is taller than the area, so some row always overflows, wrapping
            // through nextCyclicItem if needed.
            while (true) {
                short item = itemCodes[index];
                if (item == 25) {
                    // Code 25 stands for altCodeA or altCodeB, chosen by altToggle; here only
                    // whether the result is -1 matters.
                    item = !altToggle ? altCodeA : altCodeB;
                }
                if (item != -1 || idleFlagA == 6 || idleFlagA == 0) {
                    // rowHeights is indexed relative to idleFlagB.
                    height = rowHeights[index - idleFlagB];
                    used += height;
                    // While the selected entry is not yet placed, rows are dropped from the top so
                    // the selection stays on the page; once it is placed, an overflow ends the
                    // page instead.
                    while (used > remaining && !flag) {
                        used -= rowHeights[firstVisibleIdx - idleFlagB];
                        firstVisibleIdx = (short) nextCyclicItem(firstVisibleIdx);
                        visibleItemCount--;
                    }
                    if (used > remaining) {
                        break;
                    }

                    if (index == idleFlagC) {
                        flag = true;
                    }
                    lastVisibleIdx = (short) index;
                    visibleItemCount++;
                }
                index = nextCyclicItem(index);
            }
        } else {
            firstVisibleIdx = (short) idleFlagB;
            lastVisibleIdx = (short) (firstVisibleIdx + visibleItemCount - 1);
        }
    }

    /**
     * Every plain row is one line high; with a header, the header plus one line is kept free. E.g.
     * 25 rows, areaHeight 304, cellHeight2 16 and no header: 400 > 304, so 19 rows are visible.
     */
    private static void layoutAllRows() {
        int height = 0;
        totalHeight = 0;
        if (headerHeight > 0) {
            height += headerHeight + cellHeight2;
        }
        totalItems = itemRows.length;
        for (int j = 0; j < totalItems; j++) {
            rowHeights[j] = (byte) cellHeight2;
        }
        totalHeight = cellHeight2 * totalItems;
        if (totalHeight <= areaHeight - height) {
            visibleItemCount = totalItems;
        } else {
            visibleItemCount = (areaHeight - height) / cellHeight2;
        }
    }

    private static void drawListItem(Graphics graphics, int x, int y, int w, int h, int idx, byte[] item) {
        graphics.setClip(0, 0, 240, 320);
        // The selected row gets a dark fill with light bottom and right edges. Text is centred
        // with anchor 3 (HCENTER | VCENTER).
        if (idx == idleFlagC) {
            graphics.setColor(0x531C04);
            fillRect(graphics, x, y, w, h);
            graphics.setColor(0xC29304);
            graphics.drawLine(x, y + h, x + w, y + h);
            graphics.drawLine(x + w, y, x + w, y + h);
        }
        drawTextRange(graphics, item, x + w / 2, y + h / 2, 3);
    }

    private static void setupScrollList() {
        loadImages();
        overlayImage2 = null;
        headerHeight = 0;
        if (backgroundTable[idleFlagA] != -1) {
            // Header height is the lines of the background text plus one spare line; -1 in
            // backgroundTable means no header.
            headerHeight = cellHeight2 * (countLines(backgroundTable[idleFlagA], cellWidth2) + 1);
        }
        topY = 8;
        areaHeight = (short) 320;
        areaHeight -= topY;
        // The area is rounded down to whole lines: 320 - 8 = 312 with cellHeight2 16 gives 19
        // rows, 304 pixels.
        rowsVisible = (short) (areaHeight / cellHeight2);
        areaHeight = (short) (rowsVisible * cellHeight2);

        // Entries are copied from itemCodes starting at idleFlagB.
        int[] items = new int[getItemCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = itemCodes[idleFlagB + i];
        }
        idleFlagE = 0;
        // A height in pixels: the part of the area below the header, rounded down to whole lines.
        areaWidth = (areaHeight - headerHeight) / cellHeight2 * cellHeight2;
        cellSpan = cellWidth2;
        selectionSizes = items;

        maxScroll = 0;
        animFrame = 0;
        pageOffset = 0;
        phase4 = 1;
        phase3 = 0;
        // total lines of all entries, with phase4 spacing lines between them
        for (int i = 0; i < selectionSizes.length; i++) {
            phase3 += countLines(selectionSizes[i], cellSpan);
            if (selectionSizes.length != 1 && i != selectionSizes.length - 1) {
                phase3 += phase4;
            }
        }
        // Lines to scroll past to reach the end; negative when everything fits.
        maxScroll = phase3 - areaWidth / cellHeight2;
        itemStartX = (short) areaWidth;
        if (areaWidth / cellHeight2 < phase3) {
            // leave a line above and below for the scroll arrows
            pageOffset = cellHeight2;
            itemStartX = (short) (areaWidth - 2 * cellHeight2);
            // The two arrow lines push the end two lines further. E.g. 18 visible lines and 25
            // lines of text turn maxScroll 7 into 9.
            maxScroll += 2;
            arrowLeftX = (short) (cellSpan / 2);
            arrowLeftY = (short) (cellHeight2 / 2);
            arrowRightX = arrowLeftX;
            arrowRightY = (short) (areaWidth - cellHeight2 / 2);
        }

        // Page step in lines. With arrows it is the usable lines, 25 - 9 = 16 in the example; when
        // all fits it equals the visible lines. It is kept at least 1 so a scroll key always
        // moves.
        animFrame = phase3 - maxScroll;
        if (animFrame <= 0) {
            animFrame = 1;
        }
    }

    private static void handleInput() {
        short key;
        while ((key = pollTimer()) != -1) {
            short action = key;
            switch (key) {
                case 404:
                    // On a text screen (kind 2) not yet scrolled to its end, the left soft key
                    // pages down instead of firing its action.
                    if (screenKinds[idleFlagA] == 2 && idleFlagE < maxScroll) {
                        action = 403;
                    } else {
                        handleSoftKey(leftButtonCode);
                        action = -1;
                    }
                    break;
                case 405:
                    handleSoftKey(rightButtonCode);
                    action = -1;
                    break;
                case 2048:
                    if (pauseFlag) {
                        if (!pauseFlag) {
                            pauseFlag = true;
                            currentState = 6;
                            initMenu();
                            initTable((byte) 0);
                        } else {
                            pauseFlag = false;
                            resumeGame();
                        }
                    }
                    action = -1;
                    break;
                default:
                    break;
            }
            switch (action) {
                case 400: // up
                    // Up and down move a whole page of animFrame lines. Up stops at 0, and down
                    // moves only while below maxScroll.
                    idleFlagE -= animFrame;
                    if (idleFlagE < 0) {
                        idleFlagE = 0;
                    }
                    // These flags shift the matching arrow by 2 pixels when it is drawn.
                    upPressed = true;
                    break;
                case 403: // down
                    if (maxScroll > 0 && idleFlagE < maxScroll) {
                        idleFlagE += animFrame;
                    }
                    downPressed = true;
                    break;
                default:
                    break;
            }
            // Empty body: cancelTimer(key) is called again until it returns false.
            do {
            } while (cancelTimer(key));
        }
    }

    private static void drawScreen(Graphics graphics) {
        switch (screenKinds[idleFlagA]) {
            case 0: {
                if (initialized) {
                    Graphics buffer = GameCanvas.graphics;
                    drawBackground(buffer);
                    drawPanel(buffer, marginX, topY, 240 - 2 * marginX, areaHeight);
                    drawHeader(buffer, columnX, topY + cellHeight2, cellWidth2, headerHeight);
                    // The logo sits above the panel with its bottom 10 pixels over topY, which
                    // enterScreen moves down to make room.
                    if (idleFlagA == 2 && logoImage != null) {
                        buffer.setClip(0, 0, 240, 320);
                        buffer.drawImage(logoImage, columnX + cellWidth2 / 2, topY - 10, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
                // The panel and header are drawn through the shared graphics field only when
                // initialized. backImage is copied to the screen on every frame, before the rows
                // and arrows.
                graphics.drawImage(backImage, 0, 0, 0);
                int y = topY + headerHeight + cellHeight2;
                rowDrawHeight = cellHeight2;
                // arrow
                if (scrollable) {
                    // Up arrow in the line kept above the rows, raised 2 pixels while up is held.
                    drawOverlayImage(graphics, 120, y - cellHeight2 + cellHeight2 / 2 - (upPressed ? 2 : 0));
                }
                if (scrollable) {
                    if (idleFlagA != 6 && idleFlagA != 0) {
                        int idx = firstVisibleIdx;
                        for (int j = 0; j < visibleItemCount; j++) {
                            short drawIndex = itemCodes[idx];
                            if (drawIndex == 25) {
                                drawIndex = !altToggle ? altCodeA : altCodeB;
                            }
                            if (drawIndex != -1) {
                                rowDrawHeight = rowHeights[idx - idleFlagB];
                                drawSelection(graphics, columnX, y + phaseTopY, cellWidth2, rowDrawHeight, idx, drawIndex);
                                y += rowDrawHeight;
                            }
                            idx = nextCyclicItem(idx);
                        }
                    } else {
                        for (int j = firstVisibleIdx; j <= lastVisibleIdx; j++) {
                            rowDrawHeight = cellHeight2;
                            graphics.setClip(0, 0, 240, 320);
                            drawListItem(graphics, columnX, y + phaseTopY, cellWidth2, rowDrawHeight, j, itemRows[j]);
                            y += rowDrawHeight;
                        }
                    }
                } else {
                    // centre the whole list vertically
                    y += (((areaHeight + topY - y) / cellHeight2 - totalItems - 1) / 2) * cellHeight2;
                    // With topY 8, no header, cellHeight2 16, areaHeight 304 and 5 items, y starts
                    // at 24. The offset is (288 / 16 - 5 - 1) / 2 = 6 lines, so rows start at 120.
                    if (idleFlagA != 6 && idleFlagA != 0) {
                        int idx = idleFlagB;
                        for (int j = 0; j < visibleItemCount; j++) {
                            short drawIndex = itemCodes[idx];
                            if (drawIndex == 25) {
                                drawIndex = !altToggle ? altCodeA : altCodeB;
                            }
                            if (drawIndex != -1) {
                                rowDrawHeight = countLines(drawIndex, cellWidth2) * cellHeight2;
                                graphics.setClip(0, 0, 240, 320);
                                drawSelection(graphics, columnX, y + phaseTopY, cellWidth2, rowDrawHeight, idx, drawIndex);
                                y += rowDrawHeight;
                            }
                            idx = nextItem(idx);
                        }
                    } else {
                        for (int j = 0; j < itemRows.length; j++) {
                            rowDrawHeight = cellHeight2;
                            graphics.setClip(0, 0, 240, 320);
                            drawListItem(graphics, columnX, y + phaseTopY, cellWidth2, rowDrawHeight, j, itemRows[j]);
                            y += rowDrawHeight;
                        }
                    }
                }
                // arrow
                if (scrollable) {
                    // Down arrow centred in the last line of the area, lowered 2 pixels while down
                    // is held.
                    drawFrame(graphics, 120, topY + phaseTopY + areaHeight - cellHeight2 / 2 + (downPressed ? 2 : 0));
                }

                drawSoftKeys(graphics);
                if (autoMode && idleFlagA == 2) {
                    drawText(graphics, 71, boardWidth / 2, topY - 20, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                break;
            }
            case 1:
            case 2: {
                if (initialized) {
                    Graphics buffer = GameCanvas.graphics;
                    drawBackground(buffer);
                    drawPanel(buffer, marginX, topY, 240 - 2 * marginX, headerHeight + areaWidth);
                    drawHeader(buffer, columnX, topY + cellHeight2, cellWidth2, headerHeight);
                }
                graphics.drawImage(backImage, 0, 0, 0);
                rowDrawHeight = cellHeight2;
                int y2 = headerHeight + topY;
                int x = (240 - cellWidth2) / 2;
                graphics.setClip(0, 0, 240, 320);
                int width = cellSpan;
                int y = y2 + pageOffset;
                int remaining = itemStartX;
                if (selectionSizes.length == 1 && maxScroll <= 0) {
                    // a single entry that fits is centred vertically
                    int rows = areaWidth / cellHeight2;
                    y += (rows - countLines(selectionSizes[0], cellSpan)) / 2 * cellHeight2;
                    drawList(graphics, selectionSizes[0], x, y, width, remaining, idleFlagE, 3);
                } else {
                    int scrollY = 0;
                    int lines = 0;
                    // The loop keeps lines as a running total that includes phase4 spacing.
                    // Entries ending above idleFlagE are skipped together with their spacing, so y
                    // grows only for what is drawn. An entry ending exactly at idleFlagE adds only
                    // its spacing.
                    for (int i = 0; i < selectionSizes.length; i++) {
                        lines += countLines(selectionSizes[i], cellSpan);
                        if (i > 0) {
                            lines += phase4;
                        }
                        if (idleFlagE >= lines) {
                            if (lines != idleFlagE) {
                                continue;
                            }
                        } else {
                            // lines of this entry already scrolled out at the top
                            if (idleFlagE < lines
                                    && (scrollY = idleFlagE - (lines - countLines(selectionSizes[i], cellSpan))) < 0) {
                                scrollY = 0;
                            }
                            // Entries starting at or below the bottom of the text area are not
                            // drawn.
                            if (y >= y2 + pageOffset + itemStartX) {
                                continue;
                            }
                            drawList(graphics, selectionSizes[i], x, y, width, remaining, scrollY, 6);
                            // y and remaining move by scale pixels per drawn line, so remaining
                            // tells drawList how much room is left.
                            y += scale * (countLines(selectionSizes[i], cellSpan) - scrollY);
                            remaining -= scale * (countLines(selectionSizes[i], cellSpan) - scrollY);
                        }
                        y += scale * phase4;
                        remaining -= scale * phase4;
                    }
                }

                graphics.setClip(0, 0, 240, 320);
                // Each arrow is shown only when there is more text in its direction.
                if (idleFlagE > 0) {
                    drawOverlayImage(graphics, x + arrowLeftX, y2 + arrowLeftY - (upPressed ? 2 : 0));
                }
                if (idleFlagE < maxScroll) {
                    drawFrame(graphics, x + arrowRightX, y2 + arrowRightY + (downPressed ? 2 : 0));
                }
                drawSoftKeys(graphics);
                break;
            }
            default:
                break;
        }
    }

    private static void enterScreen(int type) {
        switch (type) {
            case 0:
                loadImages();
                overlayImage2 = null;
                topY = 8;
                // States 6 and 11 keep a top margin of 8. Otherwise screen 2 with a logo starts
                // below it: a 40-pixel logo gives topY 62.
                if (currentState == 6 || currentState == 11) {
                    topY = 8;
                } else if (idleFlagA == 2 && logoImage != null) {
                    topY = (short) (12 + logoImage.getHeight() + 10);
                }
                areaHeight = (short) (320 - topY);
                rowsVisible = (short) (areaHeight / cellHeight2);
                areaHeight = (short) (rowsVisible * cellHeight2);
                headerHeight = 0;
                if (backgroundTable[idleFlagA] != -1) {
                    headerHeight = cellHeight2 * (countLines(backgroundTable[idleFlagA], cellWidth2) + 1);
                }
                scrollable = false;
                // rowHeights only grows; a larger earlier array is kept.
                if (rowHeights == null || rowHeights.length < getVisibleCount()) {
                    rowHeights = new byte[getVisibleCount()];
                }
                if (idleFlagA != 6 && idleFlagA != 0) {
                    measureRows(cellWidth2);
                    if (visibleItemCount < getItemCount()) {
                        scrollable = true;
                        pageIndex = 0;
                        measureRows(cellWidth2);
                    } else {
                        findPageIndex();
                    }
                } else {
                    idleFlagB = 0;
                    layoutAllRows();
                    if (visibleItemCount < itemRows.length) {
                        scrollable = true;
                        layoutAllRows();
                    } else {
                        findPageIndex();
                    }
                    // Plain lists take the selection from initialLevel, limited to a valid row,
                    // and pageIndex gets the same value. When scrollable, layoutRows steps back
                    // exactly that many rows, so the page starts at row 0.
                    pageIndex = initialLevel;
                    if (pageIndex < 0 || pageIndex >= itemRows.length) {
                        pageIndex = 0;
                    }
                    idleFlagC = pageIndex;
                }
                layoutRows();

                // Assets load once, on the first list screen entered.
                if (assetLoader == null) {
                    assetLoader = AssetLoader.load(4);
                    AssetLoader.load(5);
                }
                break;
            case 1:
                setupScrollList();
                break;
            case 2:
                setupScrollList();
                break;
            default:
                break;
        }
        updateButtons();
    }

    private static void updateButtons() {
        leftButtonCode = canSelect() ? (byte) 1 : (byte) 0;
        // No back key in auto mode on screen 23, on screen 15, or when historyDepth is below 0.
        // The && binds before the ||.
        boolean canGoBack = !(autoMode && idleFlagA == 23 || idleFlagA == 15 || historyDepth < 0);
        // Codes select icons in drawIcon, with 0 for none. Non-list screens with a selection get
        // 3, others 2.
        rightButtonCode = canGoBack
                ? screenKinds[idleFlagA] != 0 && canSelect() ? (byte) 3 : (byte) 2
                : (byte) 0;

        byte code;
        // Per-screen overrides of the right key; any other screen keeps the values set above.
        switch (idleFlagA) {
            case 2:
            case 12:
                code = 4;
                break;
            case 16:
                code = 0;
                break;
            case 17:
                code = 2;
                break;
            case 18:
            case 19:
            case 20:
                leftButtonCode = 1;
                // Screens 18 to 20 always offer the left key. The right key shows code 5 until the
                // text is scrolled to its end, then nothing.
                code = idleFlagE >= maxScroll ? (byte) 0 : (byte) 5;
                break;
            case 21:
                leftButtonCode = 0;
                // falls through
            case 23:
                code = 2;
                break;
            default:
                return;
        }
        rightButtonCode = code;
    }

    private static void handleSoftKey(byte index) {
        switch (index) {
            case 1:
                // In auto mode on screen 23, the left key stops audio, opens demoUrl and requests
                // exit. Exit is requested even if the platform request throws.
                if (autoMode && idleFlagA == 23) {
                    try {
                        stopAudio();
                        try {
                            ((MIDlet) midlet).platformRequest(demoUrl);
                        } catch (Exception e) {
                        }
                        exitRequested = true;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                handleKey();
                return;
            case 2:
            case 3:
                // These are back keys; in auto mode on screen 23 they clear the selection instead
                // of going back.
                if (idleFlagA != 21) {
                    if (autoMode && idleFlagA == 23) {
                        clearSelection();
                        return;
                    }
                    goBack();
                    return;
                }
                // falls through: on screen 21 these keys confirm
            case 5:
                handleKey();
                break;
            // Code 4, shown on screens 2 and 12, goes to screen 15.
            case 4:
                goTo(15);
                return;
            default:
                break;
        }
    }
}
