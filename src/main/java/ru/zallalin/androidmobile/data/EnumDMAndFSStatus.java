package ru.zallalin.androidmobile.data;

/**
 * Состояние загрузки файла в менеджере загрузок и в файловой системе
 */
public enum EnumDMAndFSStatus {
    /**
     * Constant order matters wherever ordinal() or values() are relied on.
     */
    EXIST,
    PROGRESS
}
