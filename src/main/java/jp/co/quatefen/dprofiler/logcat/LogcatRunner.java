package jp.co.quatefen.dprofiler.logcat;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Logcat収集を行うクラス.
 */
public final class LogcatRunner {

  /**
   * Logcatの収集を開始する.
   *
   * @param fileName ファイル名
   * @param tag      タグ
   * @return プロセス. 失敗した場合null
   */
  @Nullable
  public static Process startLogcat(Context context, String fileName, String tag) {
    try {
      // The log file goes under external storage in a folder named after the package. Creating
      // that folder is attempted when it is missing.
      File file = new File(Environment.getExternalStorageDirectory().getPath()
          + "/" + context.getPackageName() + "/", fileName);

      // ログファイルフォルダ無ければ作成
      File parent = file.getParentFile();
      if (!parent.exists()) {
        parent.mkdirs();
      }

      // Builds "logcat -f <path> -v time <tag>:V *:S": timestamped lines at every level for the
      // given tag only.
      List<String> commands = new ArrayList<>();

      // Logcatの出力ファイル設定
      commands.addAll(
          Arrays.asList(
              "logcat",
              "-f", file.getAbsolutePath()));

      // 出力フォーマットをTimeオプションで固定
      commands.addAll(
          Arrays.asList(
              "-v", "time"));

      // タグ指定
      commands.addAll(
          Arrays.asList(
              tag + ":V", "*:S"));

      // The logcat process keeps running after return. The caller owns it and must destroy it to
      // stop logging. Only IOException is caught here.
      Process process = Runtime.getRuntime().exec(commands.toArray(new String[commands.size()]));
      return process;
    } catch (IOException e) {
      // Logcat設定に失敗しても動作に影響は無い
      Log.d("DEBUG", "Failed to set logcat configuration.", e);
    }

    return null;
  }

}
