/*
 * Extends the base finger API with large-image and template operations, and builds capture flows
 * from them as default methods. The flows follow one order: poll detectFinger until a finger is
 * present or a deadline passes, read the image on the device, then upload the image, extract
 * features into a RAM or flash slot, upload those features, or search the flash templates. A
 * failure in any step returns that step's code, and a missed deadline returns CODE_NO_FINGER.
 * Slots are addressed by a position and a storage type of RAM or FLASH.
 */
package com.mx.garvarel.api.msc;

import androidx.annotation.IntRange;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.common.ResultTransformUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface MxMscBigFingerApi extends MxMscFingerApi {

    int CODE_SUCCESS = 0;
    int CODE_FAIL = 1;
    int CODE_NO_FINGER = 2;

    int CODE_ERROR = -1;


    int RAM = 0;
    int FLASH = 1;

    /**
     * Marks int parameters that take RAM or FLASH; with SOURCE retention it exists only in source.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface StorageType {}


    Result<MxImage> uploadFingerImageBig();


    Result<Boolean> readFingerFeatureBig(@IntRange(from = 0, to = 2) int position);

    Result<Boolean> readFingerFeatureBig(@IntRange(from = 0, to = 127) int position, @StorageType int type);

    Result<byte[]> uploadFingerFeatureBig(@IntRange(from = 0, to = 2) int position);


    Result<byte[]> uploadFingerFeatureBig(@IntRange(from = 0, to = 127) int position, @StorageType int type);


    Result<Boolean> matchBig();

    Result<Boolean> match(int position1, int type1, int position2, int type2);

    Result<Boolean> downloadFlashTemplate(@IntRange(from = 0, to = 127) int no, byte[] templateBuff);

    Result<Boolean> downloadTemplate(@IntRange(from = 0, to = 127) int position, @StorageType int type, byte[] templateBuff);


    Result<Boolean> deleteFlashTemplate(@IntRange(from = 0, to = 127) int no);

    Result<Boolean> clearFlashTemplate();


    Result<Integer> searchFlashTemplate(@IntRange(from = 0, to = 2) int position);


    Result<int[]> getFlashSize();




    default Result<MxImage> getFingerImageBig() {
        // With a zero timeout the deadline is the current millisecond, so detection is polled
        // until a finger appears or the clock moves past it.
        return getFingerImageBig(0);
    }

    default Result<MxImage> getFingerImageBig(long timeoutMs) {
        // -1 waits forever, -2 skips finger detection
        if (timeoutMs != -2) {
            long deadlineTime;
            if (timeoutMs == -1) {
                deadlineTime = Long.MAX_VALUE;
            } else {
                // Example: timeoutMs 2000 at time 10000 gives deadline 12000. A negative value
                // other than -1 and -2 puts the deadline in the past, so one empty check ends the
                // wait.
                deadlineTime = System.currentTimeMillis() + timeoutMs;
            }

            do {
                Result<Boolean> detectResult = detectFinger();
                if (!detectResult.isSuccess()) {
                    return Result.error(detectResult.code);
                }
                // A successful detection whose data is null counts as no finger.
                if (detectResult.data != null && detectResult.data) {
                    break;
                }
                if (System.currentTimeMillis() > deadlineTime) {
                    return Result.error(CODE_NO_FINGER);
                }
            } while (true);
        }


        // The image is read on the device before the upload, and a failed read skips the upload.
        Result<Boolean> readResult = readFingerImage();
        if (!readResult.isSuccess()) {
            return Result.error(readResult.code);
        }

        Result<MxImage> uploadResult = uploadFingerImageBig();
        if (!uploadResult.isSuccess()) {
            return Result.error(uploadResult.code);
        }

        return uploadResult;

    }

    default Result<Boolean> extractFingerFeatureBig(@IntRange(from = 0, to = 2) int position, @StorageType int type, long timeoutMs) {

        // Unlike getFingerImageBig, this method gives -2 no special meaning: it puts the deadline
        // 2 ms in the past, so a single empty detection ends with CODE_NO_FINGER.
        long deadlineTime;
        if (timeoutMs == -1) {
            deadlineTime = Long.MAX_VALUE;
        } else {
            deadlineTime = System.currentTimeMillis() + timeoutMs;
        }


        do {
            Result<Boolean> detectResult = detectFinger();
            if (!detectResult.isSuccess()) {
                return Result.error(detectResult.code);
            }
            if (detectResult.data != null && detectResult.data) {

                Result<Boolean> readImageResult = readFingerImage();
                if (!readImageResult.isSuccess()) {
                    return Result.error(readImageResult.code);
                }

                // Features are extracted from the image just read into the given slot, and the
                // Result of that call is returned as is.
                return readFingerFeatureBig(position, type);
            }


            if (System.currentTimeMillis() > deadlineTime) {
                return Result.error(CODE_NO_FINGER);
            }
        } while (true);

    }


    default Result<byte[]> getFingerFeatureBig(@IntRange(from = 0, to = 2) int position) {
        // Defaults to storage type RAM and timeout 0.
        return getFingerFeatureBig(position, RAM, 0);
    }

    default Result<byte[]> getFingerFeatureBig(@IntRange(from = 0, to = 2) int position, @StorageType int type, long timeoutMs) {
        Result<Boolean> extractResult = extractFingerFeatureBig(position, type, timeoutMs);
        if (!extractResult.isSuccess()) {
            return Result.error(extractResult.code);
        }

        // The upload reads back the same position and type that the extraction wrote to.
        return uploadFingerFeatureBig(position, type);
    }


    default Result<Integer> findFingerTemplate(@IntRange(from = 0, to = 2) int position, long timeout) {
        // Extraction always targets RAM, then searchFlashTemplate runs on that RAM position and
        // its Integer result is returned.
        Result<Boolean> extractResult = extractFingerFeatureBig(position, RAM, timeout);
        if (!extractResult.isSuccess()) {
            return Result.error(extractResult.code);
        }
        return searchFlashTemplate(position);
    }


    default Result<Boolean> downloadFingerTemplate(@IntRange(from = 0, to = 127) int no, byte[] templateBuff) {
        return downloadFlashTemplate(no, templateBuff);
    }

    default Result<Boolean> deleteMb(@IntRange(from = 0, to = 2) int no) {
        return deleteFlashTemplate(no);
    }

    default Result<Boolean> clearMb() {
        return clearFlashTemplate();
    }

    default Result<byte[]> searchTemplate(@IntRange(from = 0, to = 2) int no) {
        // byteValue narrows the Integer to one byte, so values above 127 wrap to negative numbers;
        // for example, 200 becomes -56.
        return ResultTransformUtils.map(searchFlashTemplate(no), integer -> new byte[]{integer.byteValue()});
    }

    default Result<byte[]> zzSearchTemplate() {
        // Captures features into RAM position 0 with timeout 0, searches flash with them, and
        // returns the result as one byte, as searchTemplate does.
        Result<Integer> searchResult = findFingerTemplate(0, 0);
        return ResultTransformUtils.map(searchResult, integer -> new byte[]{integer.byteValue()});
    }


}
