/*
 * Masks sensitive values in log text: keys taken from the maskers are found case-insensitively by
 * an Aho-Corasick matcher, and the text after each key is replaced by that masker's mask. The
 * value ends at the next configured separator if separators were given, or else after the masker's
 * maximum value length. Words read from system config adjust this: a word that covers a key
 * cancels masking for it, "jump" words are kept inside a masked value, and "stop" words end it.
 * The constructor builds the factories once, and desensitize makes fresh processors on each call,
 * so matcher state never carries over between calls.
 */
package io.trino.jdbc.$internal.com.huawei.us.common.log.desensitiser;

import io.netty.buffer.search.AbstractMultiSearchProcessorFactory;
import io.netty.buffer.search.AhoCorasicSearchProcessorFactory;
import io.netty.buffer.search.AhoCorasicSearchProcessorFactory.Processor;
import io.trino.jdbc.$internal.com.huawei.us.common.log.desensitiser.masker.Masker;
import io.trino.jdbc.$internal.com.huawei.us.common.resource.SystemConfigUtil;
import io.trino.jdbc.$internal.org.apache.commons.lang3.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements a log desensitizer that supports multi keys and multi
 * maskers. The caller passes in the text to desensitize and the desensitized
 * result is returned.
 */
public class Desensitizer {
    /**
     * Needle ids from this factory index into maskers, since both come from the same LinkedHashMap
     * in the same order.
     */
    private final AhoCorasicSearchProcessorFactory factory;
    private AhoCorasicSearchProcessorFactory whiteWordsListFactory;
    private AhoCorasicSearchProcessorFactory separatorFactory;
    /**
     * Maps a whitelist needle id back to its word, so the word's length and strategy can be looked
     * up after a match.
     */
    private final HashMap<Integer, String> whiteListWordsMap = new HashMap<>();
    /**
     * Word to "jump" or "stop"; a word in both lists ends up as "stop" because the stop list is
     * written second.
     */
    private final HashMap<String, String> whiteListWordsStrategy = new HashMap<>();
    private AhoCorasicSearchProcessorFactory noSensitiveWordsListFactory;
    private final Masker[] maskers;
    /**
     * Indexed by needle id of noSensitiveWordsListFactory, used to find where a matched word
     * starts.
     */
    private List<String> noSensitiveWordsList;

    public Desensitizer(final List<Masker> maskerList) {
        this(maskerList, null);
    }

    public Desensitizer(final List<Masker> maskerList, List<String> sensitiveSeparators) {
        // Keys are lowercased, and the first masker for a key wins, so duplicate keys in any case
        // keep only the earliest masker.
        final Map<String, Masker> maskerMap = new LinkedHashMap<>();
        for (Masker masker : maskerList) {
            String key = masker.getKey().toLowerCase(Locale.ROOT);
            maskerMap.putIfAbsent(key, masker);
        }
        this.maskers = maskerMap.values().toArray(new Masker[0]);
        final byte[][] needles = maskerMap.keySet().stream()
                .map(key -> key.getBytes(StandardCharsets.UTF_8))
                .toArray(byte[][]::new);
        this.factory = AbstractMultiSearchProcessorFactory.newAhoCorasicSearchProcessorFactory(needles);
        initNoSensitiveWordsListFactory();
        initWhiteWordsListFactory();
        // Without separators, the value length comes from each masker's getMaxValueLen instead.
        if (sensitiveSeparators != null && sensitiveSeparators.size() > 0) {
            final byte[][] separatorNeedles = sensitiveSeparators.stream()
                    .map(separator -> separator.getBytes(StandardCharsets.UTF_8))
                    .toArray(byte[][]::new);
            this.separatorFactory =  AbstractMultiSearchProcessorFactory.newAhoCorasicSearchProcessorFactory(separatorNeedles);
        } else {
            this.separatorFactory = null;
        }
    }

    private void initNoSensitiveWordsListFactory(){
        // The config value is a '|'-separated list, lowercased to match the lowercased input
        // bytes.
        String noSensitiveWords = SystemConfigUtil.getStringValueByName("ac.sensitive.field.white.list", "");
        if (!noSensitiveWords.isEmpty()) {
            noSensitiveWordsList = new ArrayList<>(Arrays.asList(noSensitiveWords.toLowerCase(Locale.ROOT).split("\\|")));
            this.noSensitiveWordsListFactory = AbstractMultiSearchProcessorFactory
                    .newAhoCorasicSearchProcessorFactory(noSensitiveWordsList
                            .stream()
                            .map(key -> key.getBytes(StandardCharsets.UTF_8))
                            .toArray(byte[][]::new));
        }
    }

    private void initWhiteWordsListFactory() {
        String whiteWordsJump = SystemConfigUtil.getStringValueByName("ac.sensitive.not.mask.whitelist.jump", "");
        String whiteWordsStop = SystemConfigUtil.getStringValueByName("ac.sensitive.not.mask.whitelist.stop", "");
        if (!whiteWordsJump.isEmpty() || !whiteWordsStop.isEmpty()) {
            ArrayList<String> whiteWordsJumpList = new ArrayList<>(Arrays.asList(whiteWordsJump.toLowerCase(Locale.ROOT).split("\\|")));
            ArrayList<String> whiteWordsStopList = new ArrayList<>(Arrays.asList(whiteWordsStop.toLowerCase(Locale.ROOT).split("\\|")));
            for (String word : whiteWordsJumpList) {
                whiteListWordsStrategy.put(word, "jump");
            }
            for (String word : whiteWordsStopList) {
                whiteListWordsStrategy.put(word, "stop");
            }
            whiteWordsJumpList.addAll(whiteWordsStopList);
            // An unset list splits into one empty word, which is no needle.
            whiteWordsJumpList.removeIf(String::isEmpty);
            // Indices follow the combined list order, which is the needle order given to the
            // factory below.
            for (int i = 0; i < whiteWordsJumpList.size(); i++) {
                whiteListWordsMap.putIfAbsent(i, whiteWordsJumpList.get(i));
            }
            this.whiteWordsListFactory = AbstractMultiSearchProcessorFactory
                    .newAhoCorasicSearchProcessorFactory(whiteWordsJumpList
                            .stream().map(word -> word.getBytes(StandardCharsets.UTF_8))
                            .toArray(byte[][]::new));
        }
    }

    /**
     * This method desensitizes the given input, returns new string with the
     * replacement.
     *
     * @param input to be desensitized
     * @return new string with the replacement
     */
    public String desensitize(final String input) {
        // Null and empty input are returned as they are.
        if (StringUtils.isEmpty(input)) {
            return input;
        }

        final Processor processor = factory.newSearchProcessor();
        final Processor noSensitiveWordsListProcessor = initProcessor(noSensitiveWordsListFactory);
        final Processor separatorProcessor = initProcessor(separatorFactory);
        final Processor whiteWordsListProcessor = initProcessor(whiteWordsListFactory);
        int searchStartIdx = 0;
        int lastBuilderLen = 0;
        // With no key anywhere, the original string is returned and no builder is made.
        int keyEndIdx = searchKey(processor, input, searchStartIdx, input.length());
        if (keyEndIdx < 0) {
            return input;
        }

        final StringBuilder builder = new StringBuilder(input.length());

        int copyStartIdx = 0;
        int lastKeyStartIdx = -1;
        int lastCopyStartIdx = 0;
        int noSensitiveWordSearchStartIndex = searchStartIdx;
        while (keyEndIdx >= 0) {
            if (noSensitiveWordsListProcessor != null) {
                // A configured word that starts before the key end and ends after it covers the
                // key; for example, with key "password" and word "passwordhint", input
                // "passwordhint=x" gives key end 7 and word end 11, so masking is skipped and the
                // search resumes at 12.
                int noSensitiveWordEndIdx = getNoSensitiveWordEndIdx(input, noSensitiveWordsListProcessor, keyEndIdx, noSensitiveWordSearchStartIndex);
                if (noSensitiveWordEndIdx > keyEndIdx) {
                    // The key matcher starts afresh after the word, so text before it joins no key.
                    processor.reset();
                    keyEndIdx = searchKey(processor, input, noSensitiveWordEndIdx + 1, input.length());
                    noSensitiveWordSearchStartIndex = noSensitiveWordEndIdx + 1;
                    continue;
                }
            }
            final Masker masker = maskers[processor.getFoundNeedleId()];
            // Start of the matched key, found by walking back the key's length from the end the
            // matcher reported.
            final int keyStartIdx = keyEndIdx - masker.getKey().length() + 1;
            // The matcher is not reset between matches, so a longer key can be found that starts
            // at or before the previous one; with keys "pass" and "password" on "password=x",
            // "pass" ends at 3 and is masked, then "password" ends at 7 with start 0. The builder
            // and copy start are rolled back so the longer key's masking replaces the shorter
            // one's.
            if (keyStartIdx <= lastKeyStartIdx) {
                builder.setLength(lastBuilderLen);
                copyStartIdx = lastCopyStartIdx;
            }
            lastCopyStartIdx = copyStartIdx;
            lastBuilderLen = builder.length();
            lastKeyStartIdx = keyStartIdx;
            copyStartIdx = mask(input, keyStartIdx, keyEndIdx, copyStartIdx, builder,
                masker, separatorProcessor, whiteWordsListProcessor);
            // The search continues from just after the key, and copyStartIdx returned by mask says
            // where plain copying resumes.
            searchStartIdx = keyEndIdx + 1;
            keyEndIdx = searchKey(processor, input, searchStartIdx, input.length());
        }

        // copyStartIdx can lie past the input end when the value length ran over it, and then no
        // tail is left to copy.
        if (copyStartIdx < input.length()) {
            builder.append(input, copyStartIdx, input.length());
        }
        return builder.toString();
    }

    private int getNoSensitiveWordEndIdx(String input, Processor noSensitiveWordsListProcessor, int keyEndIdx, int noSensitiveWordSearchStartIndex) {
        // Each search reads again from the start index, so the matcher starts afresh.
        noSensitiveWordsListProcessor.reset();
        int noSensitiveWordEndIdx = searchKey(noSensitiveWordsListProcessor, input, noSensitiveWordSearchStartIndex, input.length());
        // A word that ends by the key end can't cover the key; the search goes on past it.
        while (noSensitiveWordEndIdx >= 0 && noSensitiveWordEndIdx <= keyEndIdx) {
            noSensitiveWordEndIdx = searchKey(noSensitiveWordsListProcessor, input, noSensitiveWordEndIdx + 1, input.length());
        }
        // Start of the found word, from its end and its length; with no match, MAX_VALUE makes the
        // next test fail.
        int currentNoSensitiveWordKeyStartIndex = noSensitiveWordEndIdx >= 0 ? noSensitiveWordEndIdx - noSensitiveWordsList.get(noSensitiveWordsListProcessor.getFoundNeedleId()).length() + 1 : Integer.MAX_VALUE;
        // Only a word that starts before the key end can cover it; otherwise -1 is returned.
        noSensitiveWordEndIdx = currentNoSensitiveWordKeyStartIndex < keyEndIdx ? noSensitiveWordEndIdx : -1;
        return noSensitiveWordEndIdx;
    }

    private Processor initProcessor(AhoCorasicSearchProcessorFactory factory) {
        if (factory != null) {
            return factory.newSearchProcessor();
        }
        return null;
    }

    /**
     * Feeds chars from start until the processor reports a needle, and returns the index of the
     * needle's last char, or -1 if end is reached first.
     */
    private int searchKey(Processor processor, String input, int start, int end) {
        for (; start < end; ++start) {
            // Each char goes in as its low byte, so keys match as single-byte text.
            if (!caseInsensitiveProcess(processor, (byte) input.charAt(start))) {
                return start;
            }
        }
        return -1;
    }

    private boolean caseInsensitiveProcess(Processor processor, byte value) {
        // Lowering each input byte lets the lowercased needles match keys written in any case.
        value = (byte) Character.toLowerCase(value);
        return processor.process(value);
    }

    /**
     * Builds the replacement for the value after a key, keeping whitelist words found between the
     * key end and searchEndIdx and putting the mask into the gaps. For example, with jump word
     * "=", key "pwd" and input "pwd = abc" with max length 6, "=" is found at 4, the single space
     * before it is kept, and the result is " =" followed by the mask.
     */
    private String constructMaskMessage(String input, int keyEndIdx, int searchEndIdx, String mask,
                                        Processor whiteWordsListProcessor, AtomicInteger newCopyStartIdx) {
        StringBuilder maskMessage = new StringBuilder();
        int lastWhiteListWordEndIdx = keyEndIdx;
        // The search starts at the key's own last char, and the bound is clamped to the input
        // length.
        int whiteListWordEndIdx = searchKey(whiteWordsListProcessor, input, keyEndIdx, Integer.min(searchEndIdx, input.length()));
        String word = whiteListWordsMap.get(whiteWordsListProcessor.getFoundNeedleId());
        while (whiteListWordEndIdx != -1) {
            int whiteListWordStartIdx = whiteListWordEndIdx - word.length() + 1;
            // A gap of more than one char is masked, but never twice in a row.
            if (lastWhiteListWordEndIdx != -1 && whiteListWordStartIdx > lastWhiteListWordEndIdx + 1
                && !maskMessage.toString().endsWith(mask)) {
                if (input.substring(lastWhiteListWordEndIdx + 1, whiteListWordStartIdx).equals(" ")) {
                    maskMessage.append(" ");
                } else {
                    maskMessage.append(mask);
                }
            }
            // The word ":{" is written as "{".
            if (word.equals(":{")) {
                maskMessage.append("{");
            } else {
                // The word is copied from the input, keeping its original case.
                maskMessage.append(input, whiteListWordStartIdx, whiteListWordEndIdx + 1);
            }
            // A stop word ends the value; its end index goes back through newCopyStartIdx, so
            // copying resumes just after it.
            if (whiteListWordsStrategy.get(word).equals("stop")) {
                newCopyStartIdx.set(whiteListWordEndIdx);
                return maskMessage.toString();
            }
            lastWhiteListWordEndIdx = whiteListWordEndIdx;
            whiteListWordEndIdx = searchKey(whiteWordsListProcessor, input, whiteListWordEndIdx + 1, Integer.min(searchEndIdx, input.length()));
            word = whiteListWordsMap.get(whiteWordsListProcessor.getFoundNeedleId());
        }
        // Text left after the last kept word, within the value, gets a trailing mask.
        if (lastWhiteListWordEndIdx < Integer.min(searchEndIdx, input.length() - 1)) {
            maskMessage.append(mask);
        }
        return maskMessage.toString();
    }

    /**
     * Appends the key and its replacement to the builder and returns where plain copying of the
     * input resumes.
     */
    private int mask(
        final String input,
        final int keyStartIndex,
        final int keyEndIndex,
        int copyStartIdx,
        final StringBuilder builder,
        final Masker masker,
        final Processor separatorProcessor,
        final Processor whiteWordsListProcessor) {
        // The previous value region can reach into this key; copying then restarts at the key so
        // the key text is written in full.
        if (copyStartIdx > keyStartIndex) {
            copyStartIdx = keyStartIndex;
        }

        builder.append(input, copyStartIdx, keyEndIndex + 1);
        if (separatorFactory != null && separatorProcessor != null) {
            // The value runs through the next separator, which is replaced along with it; with no
            // separator left, everything to the end of the input is masked.
            int splitKeyEndIdx = searchKey(separatorProcessor, input, keyEndIndex + 1, input.length());
            if (splitKeyEndIdx > 0) {
                copyStartIdx = splitKeyEndIdx + 1;
            } else {
                copyStartIdx = input.length();
            }
        } else {
            // For example, a key ending at 7 with max value length 10 resumes copying at 18.
            copyStartIdx = keyEndIndex + masker.getMaxValueLen() + 1;
        }
        if (whiteWordsListProcessor == null) {
            builder.append(masker.getMask());
            return copyStartIdx;
        } else {
            AtomicInteger newCopyStartIdx = new AtomicInteger(copyStartIdx);
            // A key at the very end of the input has no value, so nothing is appended after it.
            if (keyEndIndex < input.length() - 1) {
                builder.append(constructMaskMessage(input, keyEndIndex, copyStartIdx, masker.getMask(),
                        whiteWordsListProcessor, newCopyStartIdx));
            }
            // Only a stop word changes the index, and copying then resumes right after that word.
            if (newCopyStartIdx.get() != copyStartIdx) {
                copyStartIdx = newCopyStartIdx.get() + 1;
            }
            return copyStartIdx;
        }
    }
}
