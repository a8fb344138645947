/*
 * Builds a 256-colour palette from packed 3-byte pixels by training 256 neurons, each an int array
 * of three colour channels plus an index. Channels are scaled by 16 (0..4080) while learning.
 * process() must run before anything else: learn pulls neurons toward sampled pixels, unbias
 * scales back to 0..255 and stamps each neuron's position, buildIndex sorts by green and fills
 * netIndex, and getColormap emits the palette. searchColor depends on the sorted network and
 * netIndex, so it is only meaningful after process(). bias and frequency are per-neuron state that
 * contest updates on every sample.
 */
package com.belribex.anycam;

final class ColorQuantizer {
    /**
     * Starting learning rate and the divisor in alterSingle, so alpha 1024 moves a winning neuron
     * all the way onto the sample.
     */
    protected static final int alpha_needInit = 1024;
    /**
     * Radius loses 1/30 at each of the learnCycles decay points; this is also the base of
     * samplingCycles, the alpha decay divisor.
     */
    protected static final int alpha_decreaseFactor = 30;
    /**
     * Radius is held scaled by 64, so the starting radius 2048 covers 2048 >> 6 = 32 neurons on
     * each side.
     */
    protected static final int radius_bits = 6;
    protected static final int countPerChannel = 256;
    protected static final int netLength = countPerChannel;
    protected static final int radiusPowerBits = 3;
    /**
     * Number of decay points spread over the training pass; delta = samplePixels / 100 samples lie
     * between them.
     */
    protected static final int learnCycles = 100;


    /**
     * Read as consecutive red, green, blue bytes; pixelsLength counts bytes, not pixels.
     */
    protected byte[] pixels;
    protected int pixelsLength;

    protected int samplingCycles;


    /**
     * 256 neurons: [0] red, [1] green, [2] blue, [3] the position assigned in unbias and later
     * used as the palette index.
     */
    protected int[][] network;
    /**
     * For each green value 0..255, the position in the green-sorted network where searchColor
     * starts looking.
     */
    protected int[] netIndex = new int[countPerChannel];
    /**
     * Non-winning neurons gain bias over time and the plain-distance winner loses 65536, so
     * contest favours neurons that rarely win.
     */
    protected int[] bias = new int[countPerChannel];
    protected int[] frequency = new int[countPerChannel];
    /**
     * One strength per distance from the winner, 256 >> 3 = 32 entries, matching the maximum
     * radius of 32.
     */
    protected int[] radiusPower = new int[countPerChannel >> radiusPowerBits];
    /**
     * 1 trains on every pixel; larger values train on pixelsLength / (3 * sampleFactor) samples.
     */
    protected int sampleFactor;


    public ColorQuantizer(byte[] source, int length, int sample) {

        pixels = source;
        pixelsLength = length;

        sampleFactor = sample;
        network = new int[countPerChannel][];
        for (int i = 0; i < countPerChannel; i++) {
            network[i] = new int[4];
            int[] neuron = network[i];

            // (i << 12) / 256 = i * 16, so the network starts as a grey ramp from 0 to 4080.
            neuron[2] = neuron[1] = neuron[0] = (i << 12) / countPerChannel;

            frequency[i] = 256;
            bias[i] = 0;
        }
    }

    /**
     * order inverts the sort done by buildIndex, so palette entry n comes from the neuron that
     * held position n before sorting. For example, if the neuron stamped 7 now sits at slot 0,
     * then order[7] = 0 and bytes 21..23 come from network[0]. The output is 768 bytes of r, g, b.
     */
    private byte[] getColormap() {
        byte[] colormap = new byte[countPerChannel * 3];
        int[] order = new int[netLength];

        int i;
        for (i = 0; i < netLength; i++) {
            order[network[i][3]] = i;
        }

        i = 0;
        for (int k = 0; i < countPerChannel; i++) {
            int j = order[i];
            colormap[k++] = (byte) network[j][0];
            colormap[k++] = (byte) network[j][1];
            colormap[k++] = (byte) network[j][2];
        }

        return colormap;
    }


    /**
     * Selection sort by green that swaps all four fields, so each neuron's stamped index travels
     * with its colour. Alongside the sort, netIndex is filled so that each green value points into
     * this order.
     */
    private void buildIndex() {
        int previousColor = 0;
        int startPos = 0;

        for (int i = 0; i < netLength; i++) {
            int smallPos = i;
            int smallVal = network[i][1];

            int j;
            for (j = i + 1; j < netLength; ++j) {
                int value = network[j][1];
                if (value < smallVal) {
                    smallVal = value;
                    smallPos = j;
                }
            }

            int[] smallest = network[smallPos];
            int[] current = network[i];
            int temp;
            if (i != smallPos) {
                temp = smallest[0];
                smallest[0] = current[0];
                current[0] = temp;
                temp = smallest[1];
                smallest[1] = current[1];
                current[1] = temp;
                temp = smallest[2];
                smallest[2] = current[2];
                current[2] = temp;
                temp = smallest[3];
                smallest[3] = current[3];
                current[3] = temp;
            }

            if (smallVal != previousColor) {
                // + binds tighter than >>, so this is (startPos + i) / 2, the middle of the run
                // with that green. For example, a run at positions 4..7 with green 10 ending at i
                // = 8 gives netIndex[10] = 6. Greens 11 and 12 with no neuron then point to 8, the
                // first neuron above them.
                netIndex[previousColor] = startPos + i >> 1;

                for (int k = previousColor + 1; k < smallVal; ++k) {
                    netIndex[k] = i;
                }

                previousColor = smallVal;
                startPos = i;
            }
        }

        // The last run ends at position 255, and greens above it all point to 255.
        netIndex[previousColor] = startPos + 255 >> 1;

        for (int k = previousColor + 1; k < countPerChannel; ++k) {
            netIndex[k] = 255;
        }

    }


    /**
     * Each sample picks a winner through contest, pulls it by alpha / 1024, and pulls neighbours
     * within rad by radiusPower. alpha, radius and the neighbour strengths decay learnCycles times
     * over the pass.
     */
    private void learn() {

        // Inputs under 1509 bytes (503 pixels) use every pixel with a step of 3.
        if (pixelsLength < 3 * 503) {
            sampleFactor = 1;
        }

        /**
         *alpha_decreaseFactor:30
         */
        samplingCycles = alpha_decreaseFactor + (sampleFactor - 1) / 3;
        byte[] source = pixels;
        int length = pixelsLength;
        // For example, 300000 bytes with sampleFactor 10 gives 10000 samples and delta 100, so
        // decay happens every 100 samples.
        int samplePixels = pixelsLength / (3 * sampleFactor);
        int delta = samplePixels / learnCycles;

        for (int i = 0; i < countPerChannel >> radiusPowerBits; ++i) {

            // - binds tighter than <<, so this is 1024 * (((1024 - i*i) * 256) / 1024). i = 0
            // gives 262144, exactly alterNeighbors' divisor; i = 1 gives 1024 * 255 = 261120.
            radiusPower[i] = 1024 * ((1024 - i * i << 8) / 1024);
        }

        // The step is 3 times the first of the primes 499, 491, 487 that does not divide
        // pixelsLength, falling back to 503. Subtracting length on wrap then makes later passes
        // land on different offsets.
        int step;
        if (pixelsLength < 3 * 503) {
            step = 3;
        } else if (pixelsLength % 499 != 0) {
            step = 3 * 499;
        } else if (pixelsLength % 491 != 0) {
            step = 3 * 491;
        } else if (pixelsLength % 487 != 0) {
            step = 3 * 487;
        } else {
            step = 3 * 503;
        }
        int pix = 0;
        // 2048 scaled radius matches the initial rad of 32 neurons.
        int radius = 2048;
        int alpha = alpha_needInit;
        int rad = 32;
        int count = 0;
        while (count < samplePixels) {

            // Shifting by 4 puts samples on the same 0..4080 scale as the neurons.
            int red = (source[pix] & 255) << 4;
            int green = (source[pix + 1] & 255) << 4;
            int blue = (source[pix + 2] & 255) << 4;
            int winner = contest(red, green, blue);


            alterSingle(alpha, winner, red, green, blue);

            if (rad != 0) {
                alterNeighbors(rad, winner, red, green, blue);
            }

            pix += step;
            if (pix >= length) {
                pix -= pixelsLength;
            }

            count++;

            // With fewer than 100 samples delta would be 0; raising it to 1 avoids a modulo by
            // zero.
            if (delta == 0) {
                delta = 1;
            }

            // With sampleFactor 1, samplingCycles is 30: alpha 1024 becomes 990, radius 2048
            // becomes 1980 and rad 30. Once rad is 1 or less it becomes 0 and neighbour updates
            // stop.
            if (count % delta == 0) {
                alpha -= alpha / samplingCycles;
                radius -= radius / alpha_decreaseFactor;

                rad = radius >> radius_bits;
                if (rad <= 1) {
                    rad = 0;
                }

                for (int j = 0; j < rad; ++j) {
                    int remaining;
                    int radSquared;
                    radSquared = rad * rad;
                    remaining = radSquared - j * j;
                    // For example, rad 30, j 1 and alpha 990 give (899 << 8) / 900 = 255 and 255 *
                    // 990 = 252450, just under the 262144 divisor.
                    radiusPower[j] = (remaining << 8) / radSquared * alpha;

                }
            }
        }


    }

    /**
     * Trains the network and returns the 256-entry RGB colormap.
     */
    public final byte[] process() {
        // Order matters: buildIndex needs unbiased values and stamped indices, and getColormap
        // needs those stamps to undo the sort.
        learn();
        unbias();
        buildIndex();
        return getColormap();
    }

    /**
     * >>= 4 returns each channel to 0..255, and [3] = i records the pre-sort position that
     * getColormap and searchColor report.
     */
    private void unbias() {
        for (int i = 0; i < countPerChannel; ++i) {
            network[i][0] >>= 4;
            network[i][1] >>= 4;
            network[i][2] >>= 4;
            network[i][3] = i;
        }
    }


    /**
     * Walks up and down from netIndex[green] through the green-sorted network, scoring the sum of
     * absolute channel differences. It returns the winner's stamped index, which is its colormap
     * entry. green must be 0..255 to index netIndex. With all channels in 0..255 the largest sum
     * is 765, below the starting 1000.
     */
    public final int searchColor(int red, int green, int blue) {
        int up = netIndex[green];
        int down = up - 1;
        int bestDist = 1000;
        int best = -1;

        while (up < countPerChannel || down >= 0) {
            int part;
            int dist;
            if (up < countPerChannel) {
                int[] neuron = network[up];
                dist = neuron[1] - green;
                // The green gap alone is a lower bound on the full distance, and greens only grow
                // upward. Once that gap reaches bestDist nothing further up can win, so setting up
                // to 256 ends this side.
                if (dist >= bestDist) {
                    up = countPerChannel;
                } else {
                    ++up;
                    if (dist < 0) {
                        dist = -dist;
                    }

                    part = neuron[0] - red;
                    if (part < 0) {
                        part = -part;
                    }

                    dist += part;
                    if (dist < bestDist) {
                        part = neuron[2] - blue;
                        if (part < 0) {
                            part = -part;
                        }

                        dist += part;
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = neuron[3];
                        }
                    }
                }
            }

            if (down >= 0) {
                int[] neuron = network[down];
                dist = green - neuron[1];
                // Mirror of the upward cut-off: greens only shrink going down, and down = -1 ends
                // this side.
                if (dist >= bestDist) {
                    down = -1;
                } else {
                    --down;
                    if (dist < 0) {
                        dist = -dist;
                    }

                    part = neuron[0] - red;
                    if (part < 0) {
                        part = -part;
                    }

                    dist += part;
                    if (dist < bestDist) {
                        part = neuron[2] - blue;
                        if (part < 0) {
                            part = -part;
                        }

                        dist += part;
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = neuron[3];
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * low and high are exclusive bounds clamped to -1 and 256. The neuron at distance m from the
     * winner moves radiusPower[m] / 262144 of its gap toward the sample. At most rad - 1 steps run
     * per side, so m stays within the table.
     */
    private void alterNeighbors(int rad, int index, int red, int green, int blue) {
        // 使左侧计数器值处在合法范围内（大于边界值）
        int low = index - rad;
        if (low < -1) {
            low = -1;
        }

        // 使右侧计数器值处在合法范围内（小于边界值）
        int high = index + rad;
        if (high > countPerChannel) {
            high = countPerChannel;
        }

        // 计数器值
        int up = index + 1;
        // 计数器值
        int down = index - 1;
        // 与计数器相关的偏移系数
        int m = 1;

        // init complete

        // 左右不能都越界
        while (up < high || down > low) {
            // 取到相应值并变更
            int power = radiusPower[m++];
            // 未越过右边界
            if (up < high) {
                int[] neuron = network[up++];

                try {
                    neuron[0] -= power * (neuron[0] - red) / 262144;
                    neuron[1] -= power * (neuron[1] - green) / 262144;
                    neuron[2] -= power * (neuron[2] - blue) / 262144;
                } catch (Exception e) {
                }
            }

            // 未越过左边界
            if (down > low) {
                int[] neuron = network[down--];

                try {
                    neuron[0] -= power * (neuron[0] - red) / 262144;
                    neuron[1] -= power * (neuron[1] - green) / 262144;
                    neuron[2] -= power * (neuron[2] - blue) / 262144;
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * @param alpha 系数，随遍历进行衰减
     * @param index 中间方差最小值（最合适的)颜色索引
     * @param red   red
     * @param green green
     * @param blue  blue
     */
    private void alterSingle(int alpha, int index, int red, int green, int blue) {
        // 中间方差最小值（最合适)颜色索引值
        int[] neuron = network[index];

        neuron[0] -= alpha * (neuron[0] - red) / alpha_needInit;
        neuron[1] -= alpha * (neuron[1] - green) / alpha_needInit;
        neuron[2] -= alpha * (neuron[2] - blue) / alpha_needInit;
    }

    /**
     * Two winners are tracked: bestPos by plain distance, whose frequency and bias are adjusted,
     * and bestBiasPos by biased distance, which is returned. A neuron that wins often drifts out
     * of reach of the biased contest.
     */
    private int contest(int red, int green, int blue) {

        // 中间方差最小值（最合适)

        int bestBiasPos = -1;
        int bestDist = Integer.MAX_VALUE;
        int bestBiasDist = Integer.MAX_VALUE;
        int bestPos = -1;

        //求出当前颜色和256里的颜色的相似度
        for (int i = 0; i < countPerChannel; i++) {

            //求出当前颜色rgb各分量值
            int[] now = network[i];

            int dist = now[0] - red;
            if (dist < 0) {
                dist = -dist;

            }
            int colorDist = dist;

            dist = now[1] - green;
            if (dist < 0) {
                dist = -dist;
            }

            colorDist += dist;


            dist = now[2] - blue;
            if (dist < 0) {
                dist = -dist;
            }

            colorDist += dist;


            //最接近普通的颜色
            if (colorDist < bestDist) {
                bestDist = colorDist;
                bestPos = i;
            }

            // bias >> 12 is subtracted from the distance. A winner's -65536 becomes -16, making it
            // 16 farther next time, while neurons accumulating positive bias look closer.
            colorDist -= (bias[i] >> 12);
            if (colorDist < bestBiasDist) {
                bestBiasDist = colorDist;
                bestBiasPos = i;
            }
            // Starting frequency 256 gives 256 >> 10 = 0, so bias stays put until frequency
            // reaches 1024, for example after 12 wins of +64.
            int betaFreq = frequency[i] >> 10;
            frequency[i] -= betaFreq;
            bias[i] += betaFreq << 10;
        }

        frequency[bestPos] += 64;
        bias[bestPos] -= 65536;


        return bestBiasPos;
    }
}
