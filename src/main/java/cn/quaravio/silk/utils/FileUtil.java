package cn.quaravio.silk.utils;

/**
 * 即 FileUtils（文件读写共用一个实现）
 */
public class FileUtil extends FileUtils {
}
