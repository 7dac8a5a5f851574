package jp.co.quatefen.dprofiler.cell;

/**
 * セルID を収集できなかった場合に通知する.
 */
public class CellIdException extends Exception {
}
