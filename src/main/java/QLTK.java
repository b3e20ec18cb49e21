/*
 * Keeps a list of game accounts in a tab-separated text file, shows them in a table beside an
 * entry form, and starts one game process per account with its user and password as arguments.
 * Window size and extra launch arguments live in a properties file. Resizing and grid tiling of
 * the running game windows is done by a hidden PowerShell script that calls SetWindowPos from
 * user32. A row's position in the table and its position in accs are the same, so every edit
 * changes accs and then calls saveAccs and refresh. A toggle writes a timestamped on/off command
 * to a text file that is deleted at startup.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

/** QLTK - quản lý tài khoản. Danh sách bo tren trai, form + nut ben phai. */
public class QLTK extends JFrame {
    /**
     * IP and PORT reach the game only through the {ip} and {port} placeholders in extra_args.
     */
    static final String IP = "203.0.113.10";
    static final int PORT = 14445;

    /**
     * All files, including the game executable, are resolved against the working directory, not
     * against the jar's location.
     */
    final File dir = new File(System.getProperty("user.dir"));   // thư mục làm việc (cạnh DarkBall.exe)
    final File accFile = new File(dir, "qltk_accounts.txt");
    final File cfgFile = new File(dir, "qltk_config.properties");
    final Properties cfg = new Properties();
    /**
     * Each entry is exactly three strings, and its index here is also its row index in model and
     * table; the handlers rely on this because the table has no sorter.
     */
    final List<String[]> accs = new ArrayList<>();       // {id, user, pass}
    /**
     * Keyed by account ID. An entry for a process that has exited stays here until closeAll.
     */
    final Map<String, Process> procs = new LinkedHashMap<>();

    /**
     * Cells are read-only, so all changes go through the form and the buttons.
     */
    final DefaultTableModel model = new DefaultTableModel(new Object[]{"ID", "Tài Khoản"}, 0) {
        public boolean isCellEditable(int r, int c) { return false; }
    };
    final JTable table = new JTable(model);
    final JTextField fUser = new JTextField(18);
    final JPasswordField fPass = new JPasswordField(16);
    final JCheckBox cShow = new JCheckBox();
    final JTextField fW = new JTextField(4), fH = new JTextField(4);
    /**
     * Taken from a fresh field so that the show-password checkbox can restore the look and feel's
     * mask after setting it to 0, which shows plain text.
     */
    final char echo = new JPasswordField().getEchoChar();
    JButton btnTs;
    /**
     * Mirrors the last command written; if the write fails it is flipped back.
     */
    boolean tanSat = false;

    QLTK() {
        super("QLTK");
        // Config must be loaded before the size fields are filled from it below.
        loadCfg(); loadAccs();
        new File(dir, "qltk_cmd.txt").delete();   // bỏ lệnh Tàn Sát còn sót từ lần chạy trước
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getColumnModel().getColumn(0).setMaxWidth(40);
        // Fires once the selection settles; onSelect then fills the form.
        table.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) onSelect(); });
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(280, 330));

        JPanel right = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4); c.anchor = GridBagConstraints.WEST;
        c.gridx = 0; c.gridy = 0; right.add(new JLabel("Tài Khoản:"), c);
        c.gridx = 1; c.gridwidth = 2; right.add(fUser, c);
        c.gridx = 0; c.gridy = 1; c.gridwidth = 1; right.add(new JLabel("Mật Khẩu:"), c);
        c.gridx = 1; right.add(fPass, c);
        c.gridx = 2; right.add(cShow, c);
        cShow.addActionListener(e -> fPass.setEchoChar(cShow.isSelected() ? (char) 0 : echo));

        JPanel r1 = new JPanel(new GridLayout(1, 3, 6, 0));
        r1.add(btn("Thêm", this::add)); r1.add(btn("Sửa", this::edit)); r1.add(btn("Xóa", this::del));
        JPanel r2 = new JPanel(new GridLayout(1, 3, 6, 0));
        r2.add(btn("Login", this::loginSel)); r2.add(btn("Login All", this::loginAll)); r2.add(btn("Close All", this::closeAll));
        JPanel r3 = new JPanel(new GridLayout(1, 3, 6, 0));
        r3.add(btn("Sắp Xếp", this::arrange)); btnTs = btn("Tàn Sát", this::toggleTanSat); r3.add(btnTs);
        c.gridx = 0; c.gridy = 2; c.gridwidth = 3; c.fill = GridBagConstraints.HORIZONTAL; right.add(r1, c);
        c.gridy = 3; right.add(r2, c);
        c.gridy = 4; right.add(r3, c);

        JPanel size = new JPanel(new FlowLayout(FlowLayout.LEFT));
        size.setBorder(BorderFactory.createTitledBorder("Kích Thước Game"));
        // Shows 1024 and 600 from loadCfg's defaults when no config file exists.
        fW.setText(cfg.getProperty("width")); fH.setText(cfg.getProperty("height"));
        size.add(fW); size.add(new JLabel("x")); size.add(fH); size.add(btn("Update Size", this::updateSize));
        c.gridy = 5; right.add(size, c);

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        root.add(sp, BorderLayout.WEST); root.add(right, BorderLayout.CENTER);
        setContentPane(root);
        pack(); setResizable(false); setLocationRelativeTo(null);
        refresh();
    }

    JButton btn(String t, Runnable r) { JButton b = new JButton(t); b.addActionListener(e -> r.run()); return b; }

    void loadCfg() {
        // Defaults are set first, so keys missing from the file, or a missing file, keep these
        // values; load only overwrites the keys it finds.
        cfg.setProperty("width", "1024"); cfg.setProperty("height", "600"); cfg.setProperty("extra_args", "");
        try (InputStream in = new FileInputStream(cfgFile)) { cfg.load(in); } catch (IOException ignored) {}
    }
    void saveCfg() { try (OutputStream out = new FileOutputStream(cfgFile)) { cfg.store(out, "QLTK"); } catch (IOException ignored) {} }

    void loadAccs() {
        accs.clear();
        try {
            for (String ln : Files.readAllLines(accFile.toPath(), StandardCharsets.UTF_8)) {
                // The -1 limit keeps trailing empty fields, so "3\tbob\t" still yields three parts
                // with an empty password. Lines with fewer than three fields are dropped, and
                // extra fields are ignored.
                String[] p = ln.split("\t", -1);
                if (p.length >= 3) accs.add(new String[]{p[0], p[1], p[2]});
            }
        } catch (IOException ignored) {}
    }
    void saveAccs() {
        List<String> out = new ArrayList<>();
        // Tabs separate the fields, which is why valid rejects tabs in the user name and password.
        for (String[] a : accs) out.add(a[0] + "\t" + a[1] + "\t" + a[2]);
        try { Files.write(accFile.toPath(), out, StandardCharsets.UTF_8); }
        catch (IOException e) { err("Không lưu được: " + e.getMessage()); }
    }

    void refresh() {
        // Rebuilds every row, which also clears the table selection.
        model.setRowCount(0);
        for (String[] a : accs) model.addRow(new Object[]{a[0], a[1]});
    }
    void onSelect() {
        // With several rows selected, only the lowest index fills the form.
        int r = table.getSelectedRow();
        if (r < 0) return;
        fUser.setText(accs.get(r)[1]);
        fPass.setText(accs.get(r)[2]);
    }

    boolean valid() {
        String u = fUser.getText().trim();
        // The user name is trimmed but the password is kept exactly as typed; an empty value or a
        // tab in either one is refused.
        if (u.isEmpty() || fPass.getPassword().length == 0 || u.contains("\t") || new String(fPass.getPassword()).contains("\t")) {
            err("Nhập tài khoản và mật khẩu"); return false;
        }
        return true;
    }
    void add() {
        if (!valid()) return;
        // The new ID is one more than the largest existing ID, or 1 for an empty list. For IDs 1,
        // 4 and 2 the new one is 5.
        int id = 1; for (String[] a : accs) id = Math.max(id, Integer.parseInt(a[0]) + 1);
        accs.add(new String[]{String.valueOf(id), fUser.getText().trim(), new String(fPass.getPassword())});
        saveAccs(); refresh();
    }
    void edit() {
        int r = table.getSelectedRow();
        if (r < 0 || !valid()) return;
        accs.get(r)[1] = fUser.getText().trim(); accs.get(r)[2] = new String(fPass.getPassword());
        // refresh clears the selection, so the edited row is selected again, which also reloads it
        // into the form.
        saveAccs(); refresh(); table.setRowSelectionInterval(r, r);
    }
    void del() {
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) return;
        if (JOptionPane.showConfirmDialog(this, "Xóa " + rows.length + " tài khoản?", "QLTK",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        // Removing from the highest index down keeps the lower indices valid. getSelectedRows
        // returns ascending indices, so for rows {1,3} index 3 goes first, then 1.
        for (int i = rows.length - 1; i >= 0; i--) accs.remove(rows[i]);
        saveAccs(); refresh();
    }

    void launch(String[] a) {
        Process pr = procs.get(a[0]);
        // One live process per account ID; pressing Login again for a running account does
        // nothing.
        if (pr != null && pr.isAlive()) return;
        File exe = new File(dir, "DarkBall.exe");
        if (!exe.exists()) { err("Không tìm thấy DarkBall.exe (đặt QLTK.jar cùng thư mục game)"); return; }
        List<String> cmd = new ArrayList<>(Collections.singletonList(exe.getPath()));
        // Credentials are separate list elements, so each one reaches the game as a single
        // argument even when it contains spaces.
        cmd.addAll(Arrays.asList("-user", a[1], "-pass", a[2]));
        String extra = cfg.getProperty("extra_args").trim();
        // Splitting before filling the placeholders means "-h {ip}:{port}" becomes the two
        // arguments "-h" and IP:PORT, and a user or pass with spaces stays one argument.
        if (!extra.isEmpty())
            for (String t : extra.split("\\s+"))   // tách từ trước khi điền: user/pass có dấu cách vẫn là 1 đối số
                cmd.add(t.replace("{ip}", IP).replace("{port}", String.valueOf(PORT))
                        .replace("{user}", a[1]).replace("{pass}", a[2]));
        try {
            // The game starts with the working directory as its current directory.
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
            File nul = new File("NUL");           // Windows: bỏ qua output/đầu vào (tránh đọc stdin/đầy pipe)
            pb.redirectErrorStream(true); pb.redirectOutput(ProcessBuilder.Redirect.appendTo(nul));
            pb.redirectInput(nul);
            procs.put(a[0], pb.start());
        } catch (IOException e) { err("Không mở được game: " + e.getMessage()); }
    }
    /**
     * Each selected table row maps to the same index in accs.
     */
    void loginSel() { for (int r : table.getSelectedRows()) launch(accs.get(r)); }
    void loginAll() { for (String[] a : accs) launch(a); }
    void closeAll() {
        // Clearing the map afterwards lets every account be launched again.
        for (Process p : procs.values()) if (p.isAlive()) p.destroy();
        procs.clear();
    }
    /**
     * Builds a comma-terminated list of live process IDs, such as "1200,1344,". pid is looked up
     * by reflection, and a process whose lookup or call fails is left out.
     */
    String pids() {
        StringBuilder sb = new StringBuilder();
        for (Process p : procs.values()) {
            if (!p.isAlive()) continue;
            try { sb.append(Process.class.getMethod("pid").invoke(p)).append(','); } catch (Exception ignored) {}
        }
        return sb.toString();
    }

    void psWindows(boolean tile) { psWindows(tile, false); }   // tile=xếp lưới; quiet=cập nhật size không báo lỗi
    // Đọc ô W/H và áp size (+ xếp lưới nếu tile). PowerShell: chỉ sửa cửa sổ của process DarkBall.
    void psWindows(boolean tile, boolean quiet) {
        // Both fields must parse as integers, and the size is saved only after both do.
        int W, H;
        try { W = Integer.parseInt(fW.getText().trim()); H = Integer.parseInt(fH.getText().trim()); }
        catch (NumberFormatException ex) { if (!quiet) err("Kích thước phải là số"); return; }
        cfg.setProperty("width", String.valueOf(W)); cfg.setProperty("height", String.valueOf(H));
        saveCfg();
        // The screen width decides how many windows fit in one row when tiling.
        int sw = Toolkit.getDefaultToolkit().getScreenSize().width;
        // Tiling puts window n at column n mod cols and row floor(n / cols); flag 4 keeps the
        // Z-order. On a 1920-pixel screen with W=1024, $w is 1040, so cols is 1 and each window
        // goes below the previous one.
        String place = tile
            ? "[W]::SetWindowPos($_.MainWindowHandle,[IntPtr]::Zero,($n%$cols)*$w,[int][Math]::Floor($n/$cols)*$h,$w,$h,4)|Out-Null;"
            : "[W]::SetWindowPos($_.MainWindowHandle,[IntPtr]::Zero,0,0,$w,$h,6)|Out-Null;";   // 6=NOMOVE|NOZORDER: giữ vị trí, chỉ đổi size
        // Adds 16 to the width and 39 to the height, so the outer window is sized W+16 by H+39.
        // cols is at least 1 even when one window is wider than the screen. Only processes that
        // have a main window are changed.
        String script = "Add-Type 'using System;using System.Runtime.InteropServices;public class W{"
            + "[DllImport(\"user32.dll\")]public static extern bool SetWindowPos(IntPtr h,IntPtr a,int x,int y,int cx,int cy,uint f);}';"
            + "$w=" + W + "+16;$h=" + H + "+39;$cols=[Math]::Max(1,[int][Math]::Floor(" + sw + "/$w));$n=0;"
            + "Get-Process DarkBall -ErrorAction SilentlyContinue|Where-Object{$_.MainWindowHandle -ne 0}|ForEach-Object{"
            + place + "$n++}";
        // The script runs detached and is not waited on, so only a failure to start PowerShell is
        // reported.
        try { new ProcessBuilder("powershell", "-NoProfile", "-WindowStyle", "Hidden", "-Command", script).start(); }
        catch (IOException e) { err("Lỗi: " + e.getMessage()); }
    }

    // Bật/tắt Tàn Sát: ghi lệnh vào qltk_cmd.txt. Mỗi lần bấm = 1 lệnh + đổi nhãn nút.
    void toggleTanSat() {
        // Flipped before the write so that the file gets the new state.
        tanSat = !tanSat;
        try {
            // Each write replaces the file with "<millis>|1" or "<millis>|0". The timestamp makes
            // repeated commands with the same state distinct.
            Files.write(new File(dir, "qltk_cmd.txt").toPath(),
                    (System.currentTimeMillis() + "|" + (tanSat ? "1" : "0")).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { err("Không ghi được lệnh: " + e.getMessage()); tanSat = !tanSat; return; }
        // The label changes only after a successful write, so it matches tanSat.
        btnTs.setText(tanSat ? "Dừng Tàn Sát" : "Tàn Sát");
    }
    void updateSize() { psWindows(false); }   // áp size mới + lưu (giữ vị trí, không xếp lại)
    void arrange() { psWindows(true); }       // xếp lưới theo bề ngang màn hình
    void err(String m) { JOptionPane.showMessageDialog(this, m, "QLTK", JOptionPane.WARNING_MESSAGE); }

    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            // If the system look and feel cannot be set, the default one stays.
            try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
            new QLTK().setVisible(true);
        });
    }
}
