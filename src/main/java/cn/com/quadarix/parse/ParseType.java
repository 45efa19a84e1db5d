/*
 * Job file kinds Parse sets from an extension or load call.
 */
package cn.com.quadarix.parse;

/**
 * Parse 可以解析的文件类型
 */
public enum ParseType {
    PDF,
    Image,
    Word,
}
