/*
 * Drives the real QLTK window as main builds it, with a JUnit temporary folder as its working
 * directory: each test writes account, config or command files there, points user.dir at it, and
 * waits for the frame. Buttons are found by their text and clicked later on the event thread, so a
 * modal dialog they open can then be answered by answer. Game launches and resizes are checked
 * through log files that the tests poll, and the timeout rule turns an endless wait into a
 * failure; close runs after every test.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** Các job của QLTK qua cửa sổ thật dựng như main; thư mục làm việc là một thư mục tạm. */
public class QLTKTest {
    /**
     * Read once at class load, before open rewrites user.dir, so it keeps the directory the run
     * started in, where the DarkBall.exe and powershell stubs live.
     */
    static final File STUBS = new File(System.getProperty("user.dir"));   // surefire chạy từ stubs/
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public Timeout timeout = Timeout.seconds(20);   // hộp thoại hay log chờ mãi: test hỏng, không treo
    QLTK q;

    File f(String name) { return new File(tmp.getRoot(), name); }
    void write(String name, String s) throws Exception { Files.write(f(name).toPath(), s.getBytes(StandardCharsets.UTF_8)); }
    List<String> lines(String name) throws Exception { return Files.readAllLines(f(name).toPath(), StandardCharsets.UTF_8); }
    /**
     * Until this symlink exists, Login finds no game in the working folder; it needs a filesystem
     * that allows symbolic links.
     */
    void game() throws Exception { Files.createSymbolicLink(f("DarkBall.exe").toPath(), new File(STUBS, "DarkBall.exe").toPath()); }

    void open(String accounts) throws Exception {
        // With null, no accounts file is written and QLTK starts with an empty table.
        if (accounts != null) write("qltk_accounts.txt", accounts);
        // Set before main so QLTK resolves its files in the temporary folder.
        System.setProperty("user.dir", tmp.getRoot().getPath());
        QLTK.main(new String[0]);
        // Polls every 20 ms, because main may return before the frame is showing.
        for (; q == null; Thread.sleep(20))
            for (Frame w : Frame.getFrames()) if (w instanceof QLTK && w.isShowing()) q = (QLTK) w;
    }
    @After public void close() throws Exception {
        // Disposing every window also removes dialogs left open, so the next test's search for a
        // frame or dialog does not find stale ones.
        on(() -> { if (q != null) q.closeAll(); for (Window w : Window.getWindows()) w.dispose(); });
    }

    static void on(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }
    /**
     * Depth-first over all nested containers, collecting buttons in component order; answer relies
     * on that order to pick OK/Yes or No.
     */
    static List<AbstractButton> buttons(Container c, List<AbstractButton> out) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton) out.add((AbstractButton) k);
            if (k instanceof Container) buttons((Container) k, out);
        }
        return out;
    }
    /** Bấm nút như người dùng; nút có thể mở hộp thoại modal nên không chờ nó xong. */
    void click(String text) throws Exception {
        for (AbstractButton b : buttons(q, new ArrayList<>()))
            if (text.equals(b.getText())) SwingUtilities.invokeLater(b::doClick);
        // The empty task returns once the queued click has run; if the click opened a modal
        // dialog, its own event loop still runs this task, so click returns with the dialog open.
        on(() -> {});
    }
    /** Trả lời hộp thoại đang mở bằng nút thứ i (0 = OK/Yes, 1 = No); trả về lời nhắn. */
    static String answer(int i) throws Exception {
        for (;; Thread.sleep(20))
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) {
                    // Assumes a JOptionPane dialog whose content pane holds the pane as its first
                    // child.
                    JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    on(buttons(p, new ArrayList<>()).get(i)::doClick);
                    on(() -> {});
                    // The message is read after the dialog has closed, so the caller checks the
                    // text that was shown.
                    return String.valueOf(p.getMessage());
                }
    }
    void select(int... rows) throws Exception {
        // Runs on the event thread, so QLTK's selection handling fills the form before select
        // returns.
        on(() -> { q.table.clearSelection(); for (int r : rows) q.table.addRowSelectionInterval(r, r); });
    }
    void type(String user, String pass) throws Exception { on(() -> { q.fUser.setText(user); q.fPass.setText(pass); }); }
    List<String> rows() {
        List<String> out = new ArrayList<>();
        // Each row becomes "id user", for example "1 an".
        for (int r = 0; r < q.model.getRowCount(); r++) out.add(q.model.getValueAt(r, 0) + " " + q.model.getValueAt(r, 1));
        return out;
    }
    /** Chờ file log có ít nhất n dòng. */
    static List<String> log(File file, int n) throws Exception {
        // No time limit here beyond the class timeout; it returns as soon as at least n lines
        // exist.
        for (;; Thread.sleep(20))
            if (file.exists()) { List<String> l = Files.readAllLines(file.toPath()); if (l.size() >= n) return l; }
    }
    /** Các dòng log của DarkBall.exe, bỏ pid ở đầu, đã sắp xếp. */
    List<String> games(int n) throws Exception {
        List<String> out = new ArrayList<>();
        // With no space, indexOf gives -1 and the whole line is kept.
        for (String l : log(f("darkball.log"), n)) out.add(l.substring(l.indexOf(' ') + 1));
        // Sorted because the games start in no fixed order.
        Collections.sort(out);
        return out;
    }

    @Test public void startReadsFolderAndDropsLeftoverCommand() throws Exception {
        // A leftover command file must be deleted at start.
        write("qltk_cmd.txt", "1|1");
        // The line "hong" has no tabs and is dropped; binh is kept even with an empty password.
        open("1\tan\tp1\nhong\n2\tbinh\t\n");
        assertEquals(Arrays.asList("1 an", "2 binh"), rows());
        // With no config file the size fields default to 1024 by 600.
        assertEquals("1024", q.fW.getText()); assertEquals("600", q.fH.getText());
        assertFalse(f("qltk_cmd.txt").exists());
    }

    @Test public void addGivesNextIdAndSaves() throws Exception {
        // Ids 1, 4, 2 give the next id max + 1 = 5, appended as the fourth row.
        open("1\tan\tp1\n4\tbinh\tp4\n2\tchi\tp2\n");
        // The spaces around " dung " are trimmed.
        type(" dung ", "p5"); click("Thêm");
        assertEquals("5 dung", rows().get(3));
        assertEquals("5\tdung\tp5", lines("qltk_accounts.txt").get(3));
        // An empty password and a user name containing a tab are both rejected with the same
        // message, and the file stays at four lines.
        for (String[] bad : new String[][]{{"em", ""}, {"e\tm", "p"}}) {
            type(bad[0], bad[1]); click("Thêm");
            assertEquals("Nhập tài khoản và mật khẩu", answer(0));
        }
        assertEquals(4, lines("qltk_accounts.txt").size());
    }

    @Test public void selectFillsFormAndShowsPassword() throws Exception {
        open("1\tan\tp1\n2\tbinh\tp2\n");
        select(1);
        assertEquals("binh", q.fUser.getText()); assertEquals("p2", new String(q.fPass.getPassword()));
        char hidden = q.fPass.getEchoChar();
        // Echo char 0 shows the password; the second click restores the original mask.
        on(q.cShow::doClick); assertEquals(0, q.fPass.getEchoChar());
        on(q.cShow::doClick); assertEquals(hidden, q.fPass.getEchoChar());
    }

    @Test public void editReplacesSelectedAndKeepsSelection() throws Exception {
        open("1\tan\tp1\n2\tbinh\tp2\n");
        select(1); type("binh2", "q2"); click("Sửa");
        assertEquals(Arrays.asList("1\tan\tp1", "2\tbinh2\tq2"), lines("qltk_accounts.txt"));
        assertEquals(1, q.table.getSelectedRow());
    }

    @Test public void deleteAsksThenRemovesSelectedRows() throws Exception {
        open("1\ta\tp\n2\tb\tp\n3\tc\tp\n");
        select(0, 2); click("Xóa");
        // Answer 1 is No, so all three rows stay.
        assertEquals("Xóa 2 tài khoản?", answer(1));
        assertEquals(3, rows().size());
        click("Xóa"); answer(0);
        assertEquals(Arrays.asList("2 b"), rows());
        assertEquals(Arrays.asList("2\tb\tp"), lines("qltk_accounts.txt"));
    }

    @Test public void loginStartsSelectedOnceWithExtraArgs() throws Exception {
        // The double space before -u collapses to one in the expected arguments, and {ip}, {port},
        // {user}, {pass} are filled in per account.
        write("qltk_config.properties", "extra_args=-ip {ip} -port {port}  -u {user} -p {pass}\n");
        open("1\tan\tp1\n2\tbinh\tp2\n3\tchi\tp3\n");
        select(0); click("Login");
        // Without the game, an error dialog appears and nothing is started.
        assertTrue(answer(0).startsWith("Không tìm thấy DarkBall.exe"));
        assertTrue(q.procs.isEmpty());
        game(); select(0, 1); click("Login");
        assertEquals(Arrays.asList("-user an -pass p1 -ip " + QLTK.IP + " -port " + QLTK.PORT + " -u an -p p1",
                "-user binh -pass p2 -ip " + QLTK.IP + " -port " + QLTK.PORT + " -u binh -p p2"), games(2));
        // Logging in again with the same selection must keep the same Process objects, not start
        // duplicates.
        Map<String, Process> running = new HashMap<>(q.procs);
        click("Login");
        assertEquals(running, q.procs);
    }

    @Test public void loginAllStartsEveryAccountWithoutGame() throws Exception {
        game(); open("1\tan\tp1\n2\tbinh\tp2\n3\tchi\tp3\n");
        select(1); click("Login"); games(1);
        click("Login All");
        // binh already wrote one line, so exactly three lines means Login All started only an and
        // chi.
        assertEquals(Arrays.asList("-user an -pass p1", "-user binh -pass p2", "-user chi -pass p3"), games(3));
    }

    @Test public void closeAllEndsEveryGame() throws Exception {
        game(); open("1\tan\tp1\n2\tbinh\tp2\n");
        click("Login All"); games(2);
        List<Process> ps = new ArrayList<>(q.procs.values());
        click("Close All");
        // Each game must exit within five seconds.
        for (Process p : ps) assertTrue(p.waitFor(5, TimeUnit.SECONDS));
        assertTrue(q.procs.isEmpty());
    }

    @Test public void updateSizeSavesAndResizesInPlace() throws Exception {
        // Deleted first so the first log line belongs to this test.
        File ps = new File(STUBS, "powershell.log"); ps.delete();
        open(null);
        on(() -> q.fW.setText("rộng")); click("Update Size");
        // A non-numeric width writes no config.
        assertEquals("Kích thước phải là số", answer(0));
        assertFalse(f("qltk_config.properties").exists());
        on(() -> { q.fW.setText("800"); q.fH.setText(" 450"); }); click("Update Size");
        Properties cfg = new Properties();
        try (FileInputStream in = new FileInputStream(f("qltk_config.properties"))) { cfg.load(in); }
        assertEquals("800", cfg.getProperty("width")); assertEquals("450", cfg.getProperty("height"));
        List<String> l = log(ps, 1);
        assertEquals(1, l.size());
        assertTrue(l.get(0).startsWith("-NoProfile -WindowStyle Hidden -Command Add-Type "));
        // The client size gets 16 and 39 added: 800 becomes 816, 450 becomes 489.
        assertTrue(l.get(0).contains("$w=800+16;$h=450+39;"));
        assertTrue(l.get(0).contains("SetWindowPos($_.MainWindowHandle,[IntPtr]::Zero,0,0,$w,$h,6)"));
    }

    @Test public void arrangeTilesAcrossScreen() throws Exception {
        File ps = new File(STUBS, "powershell.log"); ps.delete();
        open(null); click("Sắp Xếp");
        String s = log(ps, 1).get(0);
        // Columns are the screen width divided by 1024+16 = 1040, rounded down, at least 1; a
        // 1920-pixel screen gives one column.
        assertTrue(s.contains("$w=1024+16;$h=600+39;$cols=[Math]::Max(1,[int][Math]::Floor("
                + Toolkit.getDefaultToolkit().getScreenSize().width + "/$w));"));
        // Window n goes to column n mod cols and row n / cols rounded down.
        assertTrue(s.contains("($n%$cols)*$w,[int][Math]::Floor($n/$cols)*$h,$w,$h,4)"));
    }

    @Test public void tanSatWritesCommandAndSwitchesLabel() throws Exception {
        open(null);
        click("Tàn Sát");
        // The command line is digits, a bar, then 1 on start and 0 on stop.
        assertTrue(lines("qltk_cmd.txt").get(0).matches("\\d+\\|1")); assertEquals("Dừng Tàn Sát", q.btnTs.getText());
        click("Dừng Tàn Sát");
        assertTrue(lines("qltk_cmd.txt").get(0).matches("\\d+\\|0")); assertEquals("Tàn Sát", q.btnTs.getText());
        // A directory in place of the file makes the write fail.
        f("qltk_cmd.txt").delete(); f("qltk_cmd.txt").mkdir();   // không ghi được
        click("Tàn Sát");
        assertTrue(answer(0).startsWith("Không ghi được lệnh"));
        // A failed write leaves the state off and the label unchanged.
        assertFalse(q.tanSat); assertEquals("Tàn Sát", q.btnTs.getText());
    }
}
