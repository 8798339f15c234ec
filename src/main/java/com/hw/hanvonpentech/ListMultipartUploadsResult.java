/*
 * Holds one page of a listing of multipart uploads, filled by parseXml from an XML response read
 * with a pull parser. Elements at the top level set the bucket, prefix, markers, page size and
 * truncation flag. Each Upload element becomes a MultipartUpload built from its child tags. A
 * Prefix inside CommonPrefixes goes to the common prefix list. When isTruncated is true, the next
 * key and upload id markers are the values for the following page request.
 */
package com.hw.hanvonpentech;

import android.util.Xml;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ListMultipartUploadsResult extends BaseRecord {

    private String bucket;
    private String keyMarker;
    private String uploadIdMarker;
    private String nextKeyMarker;
    private String nextUploadIdMarker;
    private String delimiter;
    private String prefix;
    private int maxUploads;
    private boolean truncated;
    /**
     * Neither list is ever null: the setters clear and refill them, and the getters return these
     * same live lists, so a caller who changes a returned list changes this object.
     */
    private List<MultipartUpload> uploads = new ArrayList<MultipartUpload>();
    private List<String> commonPrefixes = new ArrayList<String>();

    /**
     * 设置指定的用于对object名称进行分组的字符。
     *
     * @param delimiter 指定的字符。
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * 设置返回结果中起始处的object名称。
     *
     * @param keyMarker 指定的keyMarker。
     */
    public void setKeyMarker(String keyMarker) {
        this.keyMarker = keyMarker;
    }

    /**
     * 设置返回结果的最大数量。
     *
     * @param maxUploads 指定的最大数量。
     */
    public void setMaxUploads(int maxUploads) {
        this.maxUploads = maxUploads;
    }

    /**
     * 用给定的Upload信息替换当前列表。
     *
     * @param uploads {@link MultipartUpload}数组。
     */
    public void setUploads(List<MultipartUpload> uploads) {
        // Clearing first means a null or empty argument leaves an empty list rather than the old
        // contents.
        this.uploads.clear();
        if (uploads == null || uploads.isEmpty()) {
            return;
        }
        this.uploads.addAll(uploads);
    }

    /**
     * 设置在随后的分页查询中使用的keyMarker。
     *
     * @param nextKeyMarker next key marker。
     */
    public void setNextKeyMarker(String nextKeyMarker) {
        this.nextKeyMarker = nextKeyMarker;
    }

    /**
     * 设置在随后的分页查询中使用的uploadIdMarker。
     *
     * @param nextUploadIdMarker next upload id marker。
     */
    public void setNextUploadIdMarker(String nextUploadIdMarker) {
        this.nextUploadIdMarker = nextUploadIdMarker;
    }

    /**
     * 设置prefix字段。
     *
     * @param prefix 指定的prefix。
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * 设置返回结果是否被截断。
     *
     * @param isTruncated true表示结果被截断。
     */
    public void setTruncated(boolean isTruncated) {
        this.truncated = isTruncated;
    }

    /**
     * 设置返回结果中起始处的uploadId名称。
     *
     * @param uploadIdMarker 指定的uploadIdMarker。
     */
    public void setUploadIdMarker(String uploadIdMarker) {
        this.uploadIdMarker = uploadIdMarker;
    }

    /**
     * 添加一个公共前缀。
     *
     * @param commonPrefix 公共前缀
     */
    public void addCommonPrefix(String commonPrefix) {
        // No duplicate check is made, so the same prefix added twice appears twice.
        this.commonPrefixes.add(commonPrefix);
    }

    public void addUpload(MultipartUpload upload) {
        this.uploads.add(upload);
    }

    /**
     * 获取bucket名字。
     *
     * @return bucket名字。
     */
    public String getBucket() {
        return bucket;
    }

    /**
     * 获取object名字前缀。
     */
    public List<String> getCommonPrefixes() {
        return commonPrefixes;
    }

    /**
     * 获取object名称分组字符。
     *
     * @return object名称分组字符。
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * 获取返回结果中起始处的object名称。
     *
     * @return 返回结果中起始处的object名称。
     */
    public String getKeyMarker() {
        return keyMarker;
    }

    /**
     * 获取返回结果的最大数量。
     *
     * @return 返回结果的最大数量。
     */
    public int getMaxUploads() {
        return maxUploads;
    }

    /**
     * @return Upload信息列表。
     * @see MultipartUpload
     */
    public List<MultipartUpload> getUploads() {
        return uploads;
    }

    /**
     * 获取在随后的分页查询中使用的keyMarker。
     *
     * @return next key marker。
     */
    public String getNextKeyMarker() {
        return nextKeyMarker;
    }

    /**
     * 获取在随后的分页查询中使用的uploadIdMarker。
     *
     * @return next upload id marker。
     */
    public String getNextUploadIdMarker() {
        return nextUploadIdMarker;
    }

    /**
     * 获取prefix字段。
     *
     * @return prefix字段。
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * 获取返回结果中起始处的uploadId名称。
     *
     * @return 返回结果中起始处的uploadId名称。
     */
    public String getUploadIdMarker() {
        return uploadIdMarker;
    }

    /**
     * 判断返回结果是否被截断。
     *
     * @return true表示结果被截断。
     */
    public boolean isTruncated() {
        return truncated;
    }

    /**
     * 解析响应中的XML并填充当前对象。
     */
    public ListMultipartUploadsResult parseXml(HttpCall response) throws Exception {

        // Uploads are gathered here and installed only at the end, so the current list is replaced
        // only when at least one Upload was parsed; otherwise earlier entries remain.
        List<MultipartUpload> mpuList = new ArrayList<MultipartUpload>();

        //创建pull解析器
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(response.getContent(), "utf-8");
        //获取当前解析到的事件类型
        int eventType = parser.getEventType();

        // The Upload most recently opened; Key, UploadId, Initiated and StorageClass are written
        // into it, so these tags are expected only inside an Upload element.
        MultipartUpload mpu = null;

        // Tells a Prefix inside CommonPrefixes apart from the top-level Prefix that describes the
        // request.
        boolean isCommonPrefixesFlag = false;
        //如果文档没有结束一直执行
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {

                case XmlPullParser.START_TAG:
                    String name = parser.getName(); //获取解析器当前指向的元素的名称
                    if ("Bucket".equals(name)) {
                        String bucketName = parser.nextText();
                        setBucket(bucketName);
                    } else if ("Delimiter".equals(name)) {
                        String delimiter = parser.nextText();
                        setDelimiter(delimiter);
                    } else if ("Prefix".equals(name)) {
                        // An empty common prefix is skipped, while the top-level Prefix is stored
                        // even when empty.
                        if (isCommonPrefixesFlag) {
                            String prefix = parser.nextText();
                            if (!StringUtils.isEmptyString(prefix)) {
                                addCommonPrefix(prefix);
                            }
                        } else {
                            String prefix = parser.nextText();
                            setPrefix(prefix);
                        }
                    } else if ("MaxUploads".equals(name)) {
                        String maxUploadsStr = parser.nextText();
                        if (!StringUtils.isEmptyString(maxUploadsStr)) {
                            // Text that is not a number throws NumberFormatException, which leaves
                            // parseXml through its throws Exception clause.
                            int maxUploads = Integer.valueOf(maxUploadsStr).intValue();
                            setMaxUploads(maxUploads);
                        }
                    } else if ("IsTruncated".equals(name)) {
                        String isTruncatedStr = parser.nextText();
                        if (!StringUtils.isEmptyString(isTruncatedStr)) {
                            // Boolean.valueOf gives true only for "true" in any case; any other
                            // text gives false.
                            boolean isTruncated = Boolean.valueOf(isTruncatedStr);
                            setTruncated(isTruncated);
                        }
                    } else if ("KeyMarker".equals(name)) {
                        String keyMarker = parser.nextText();
                        setKeyMarker(keyMarker);
                    } else if ("UploadIdMarker".equals(name)) {
                        String uploadIdMarker = parser.nextText();
                        setUploadIdMarker(uploadIdMarker);
                    } else if ("NextKeyMarker".equals(name)) {
                        String nextKeyMarker = parser.nextText();
                        setNextKeyMarker(nextKeyMarker);
                    } else if ("NextUploadIdMarker".equals(name)) {
                        String nextUploadIdMarker = parser.nextText();
                        setNextUploadIdMarker(nextUploadIdMarker);
                    } else if ("Upload".equals(name)) {
                        mpu = new MultipartUpload();
                    } else if ("Key".equals(name)) {
                        String key = parser.nextText();
                        mpu.setKey(key);
                    } else if ("UploadId".equals(name)) {
                        String uploadId = parser.nextText();
                        mpu.setUploadId(uploadId);
                    } else if ("Initiated".equals(name)) {
                        String initiatedTimeStr = parser.nextText();
                        Date initiatedTime = DateUtils.parseDate(initiatedTimeStr);
                        mpu.setInitiated(initiatedTime);
                    } else if ("StorageClass".equals(name)) {
                        String storageClass = parser.nextText();
                        mpu.setStorageClass(storageClass);
                    } else if ("CommonPrefixes".equals(name)) {
                        isCommonPrefixesFlag = true;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the Upload and CommonPrefixes end tags reach this point, because
                    // elements read with nextText already leave the parser on their own END_TAG,
                    // which the next() call below steps past.
                    if ("Upload".equals(parser.getName())) {
                        mpuList.add(mpu);
                    } else if ("CommonPrefixes".equals(parser.getName())) {
                        isCommonPrefixesFlag = false;
                    }
                    break;
                default:
                    break;
            }


            //读一下跳跃到下一个节点
            eventType = parser.next();
            //如果是text内容的话再读取下一个事件
            if (eventType == XmlPullParser.TEXT) {
                // Skips one TEXT event, such as whitespace between tags, so the switch sees the
                // next tag or the end of the document.
                eventType = parser.next();
            }

        }
        if (mpuList.size() > 0) {
            setUploads(mpuList);
        }
        // Returns this same object, now filled in.
        return this;
    }

    /**
     * 设置筒名字。
     *
     * @param bucket 筒名字。
     */
    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    /**
     * 设置公共前缀列表。
     *
     * @param commonPrefixes 公共前缀列表。
     */
    public void setCommonPrefixes(List<String> commonPrefixes) {
        // Replaces the contents as setUploads does; null or empty leaves the list empty.
        this.commonPrefixes.clear();
        if (commonPrefixes == null || commonPrefixes.isEmpty()) {
            return;
        }
        this.commonPrefixes.addAll(commonPrefixes);
    }

}
