/*
 * Stand-in for a PC running the service's desktop program, which can't be had here. It logs in to
 * the account server stand-in under a test account like a device does (getenckey, getseed, login,
 * getupid with devtype pc, getbroker), registers with the broker under the upid it was given, and
 * serves a folder on this machine to the peer sessions the broker hands it, through the app's own
 * FileTransferChannel: the peer handshake (setcrossenckey, then login checked with loginchk at
 * the account server), then lsdir, getinfo, get, put, mkdir, rename, rm, rmdir, cp, mv, getjob,
 * getaltname, searchfile, getdirfilecnt, getthumbnail, canceljob, chkalive, mkfile (a plain
 * stand-in of the PC's converter: each asked quality is a copy of the source, no transcoding) and
 * shutdown (it answers, then leaves the broker and logs off at the account server as a PC going
 * down), with the JSON replies of the app's response builders. It runs only for tests and the
 * start command.
 * Its owner's waitsend makes a wait of a folder's entries sent to other users; such a user logs in
 * naming the wait ("waitid\t<id>:<end>") and may list, look at and get those entries, as the
 * app's own file server lets a recipient in, until the wait ends.
 * Its owner's setshare shares a folder with a user (lsshare lists a folder's shares, rmshare removes
 * them); a user a folder is shared with for reading logs in and may list, look at and get what lies
 * in it, as the app's own file server lets a share in.
 */
package standin;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.android.response.FileMetaResponse;
import net.zenvalin.android.response.FileOperationResponse;
import net.zenvalin.android.response.FileWaitResponse;
import net.zenvalin.android.response.MediaFileResponse;
import net.zenvalin.android.response.PathResponse;
import net.zenvalin.android.response.TransferStatusResponse;
import net.zenvalin.android.response.UserInfo;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.FileType;
import net.zenvalin.store.MessageType;
import net.zenvalin.store.NameValuePair;
import net.zenvalin.store.ResponseParser;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PcDevice {

    private final String acenterHost;
    private final int acenterPort;
    private final String user;
    private final String password;
    private final String deviceId;
    private final File root;

    private String key = "";
    private String upid = "";
    private String secret = "";
    private FileTransferChannel registration;
    private volatile boolean running;
    private final AtomicInteger nextJob = new AtomicInteger(1);
    private final Map<Integer, FileOperationResponse> jobs = new ConcurrentHashMap<>();
    private final Map<Integer, List<File>> searches = new ConcurrentHashMap<>();
    private final Map<Integer, Wait> waits = new ConcurrentHashMap<>();
    /** the shares of each folder: user to its flags as setshare sends them (r, w, l, M) */
    private final Map<File, Map<String, String>> shares = new ConcurrentHashMap<>();

    public PcDevice(String acenterHost, int acenterPort, String user, String password, String deviceId, File root) {
        this.acenterHost = acenterHost;
        this.acenterPort = acenterPort;
        this.user = user;
        this.password = password;
        this.deviceId = deviceId;
        this.root = root.getAbsoluteFile();
    }

    public String getUpid() {
        return upid;
    }

    /** Logs in at the account server, registers with the broker and starts taking sessions. */
    public void start() throws IOException {
        String brokerHost;
        int brokerPort;
        try (Socket s = new Socket(acenterHost, acenterPort)) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            JSONObject r = ask(in, out, "getenckey\n" + TextUtil.escapeControlChars(user));
            key = new String(TextUtil.fromHexString(TextUtil.cryptTextWithKey(r.optString("ENCKEY"), password, false)));
            String seed = ask(in, out, "getseed\n").optString("STRV");
            ask(in, out, "login\n" + TextUtil.escapeControlChars(user) + "\n"
                    + TextUtil.cryptString(password, key, seed, true) + "\tsd");
            r = ask(in, out, "getupid\n" + TextUtil.escapeControlChars(deviceId) + "\n"
                    + TextUtil.escapeControlChars(deviceId) + "\ndevtype\tpc\ncapability\tmessenger");
            upid = r.optString("UPID");
            secret = TextUtil.cryptTextWithKey(r.optString("AUTHKEY"), password, false);
            r = ask(in, out, "getbroker\n");
            brokerHost = r.optString("IPADDR");
            brokerPort = r.optInt("PORT");
        }
        registration = FileTransferChannel.create(brokerHost, brokerPort, upid, secret, new ResultHolder());
        if (registration == null || ResultCode.MRET_SUCCESS != registration.open()
                || ResultCode.MRET_SUCCESS != registration.listen(0, 0))
            throw new IOException("broker registration failed");
        running = true;
        StandIns.daemon(() -> {
            while (running) {
                FileTransferChannel peer = registration.accept(1000, new ResultHolder());
                if (peer != null)
                    StandIns.daemon(() -> serve(peer), "pc-peer");
            }
        }, "pc-accept");
    }

    /** Leaves the broker and logs the device off at the account server, as the phone does on shutdown. */
    public void stop() {
        running = false;
        if (registration == null)
            return;
        registration.close();
        try (Socket s = new Socket(acenterHost, acenterPort)) {
            ask(new DataInputStream(s.getInputStream()), s.getOutputStream(), "logdevoff\n"
                    + TextUtil.escapeControlChars(user) + "\n" + TextUtil.cryptTextWithKey(password, key, true)
                    + "\n" + TextUtil.cryptTextWithKey(deviceId, key, true));
        } catch (IOException e) {
            // the account server is gone already
        }
    }

    /** One request to the account server; a reply other than success throws. */
    private static JSONObject ask(DataInputStream in, OutputStream out, String request) throws IOException {
        FileHeader hdr = new FileHeader();
        hdr.setLabel(String.valueOf(MessageType.COMMAND.getCode()));
        hdr.setText(request);
        hdr.syncHeader(false);
        out.write(hdr.getHeader());
        out.write(hdr.getRawPayload());
        out.flush();
        String reply = AccountServer.readMessage(in);
        try {
            JSONObject r = new JSONObject(reply == null ? "" : reply);
            if (r.optInt("RESCODE", -1) != 0)
                throw new IOException(request.substring(0, request.indexOf('\n')) + " refused: " + reply);
            return r;
        } catch (org.json.JSONException e) {
            throw new IOException("bad reply " + reply);
        }
    }

    // ------------------------------------------------------------------ a peer session

    private void serve(FileTransferChannel ch) {
        try {
            ch.setTtl(180000);
            // 1. setcrossenckey\n<cross key>\t<my upid>: no reply; the session key is the cross
            // key opened with the owner's password, as the app's own file server does
            Request r = Request.of(receive(ch));
            if (r == null || !"setcrossenckey".equals(r.command))
                return;
            if (!upid.equals(r.value(0))) {
                reply(ch, result(new ValueResponse(), ResultCode.MRET_ERR_INVALID_UPID, "Invalid UPID"));
                return;
            }
            ch.setSessionKey(new String(TextUtil.fromHexString(TextUtil.cryptTextWithKey(r.name(0), password, false))));
            // 2. login\n<user>\t[su]\n<credential>...: checked by the account server
            r = Request.of(receive(ch));
            if (r == null || !"login".equals(r.command))
                return;
            String peerUser = r.name(0);
            Wait wait = peerUser.equals(user) ? null : waitOf(r);
            boolean shared = !peerUser.equals(user) && wait == null && sharedWith(peerUser);
            boolean ok = (peerUser.equals(user) || wait != null || shared) && loginCheck(peerUser, r.name(1));
            JSONObject status = new JSONObject();
            status.put("RESULT", ok ? "success" : "invalid user").put("RESCODE",
                    (ok ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_INVALID_USER).getCode());
            if (ok)
                status.put("DISPNAME", deviceId).put("PROTOVER", 3).put("LOCKCHKTIMEINSEC", -1);
            reply(ch, status.toString());
            if (!ok)
                return;
            // 3. the commands
            while (running) {
                String text = receive(ch);
                if (text == null)
                    break;
                r = Request.of(text);
                if (r == null)
                    break;
                if (wait != null && !wait.lets(peerUser, r) || shared && !shareLets(peerUser, r))
                    reply(ch, result(new ValueResponse(), ResultCode.MRET_ERR_PERMISSION, "permission denied"));
                else if (wait != null && "lsdir".equals(r.command))
                    reply(ch, listDir(r, wait));
                else
                    handle(ch, r);
            }
        } catch (Exception e) {
            // the peer went away
        } finally {
            ch.close();
        }
    }

    private boolean loginCheck(String peerUser, String credential) {
        try (Socket s = new Socket(acenterHost, acenterPort)) {
            ask(new DataInputStream(s.getInputStream()), s.getOutputStream(),
                    "loginchk\n" + TextUtil.escapeControlChars(peerUser) + "\n" + credential);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void handle(FileTransferChannel ch, Request r) throws Exception {
        switch (r.command) {
            case "chkalive":
                reply(ch, result(new ValueResponse(), ResultCode.MRET_SUCCESS, "alive"));
                return;
            case "lsdir":
                reply(ch, listDir(r, null));
                return;
            case "getinfo": {
                File f = resolve(r.name(0));
                if (f == null || !f.exists()) {
                    reply(ch, result(new MediaFileResponse(), ResultCode.MRET_ERR_NO_EXIST, "no such file"));
                    return;
                }
                MediaFileResponse m = new MediaFileResponse();
                m.setPath(unixPath(f));
                m.setFileType(f.isDirectory() ? FileType.TYPE_DIR : FileType.TYPE_FILE);
                m.setMimeType(mimeType(f));
                m.setCtime(time(f.lastModified()));
                m.setMtime(time(f.lastModified()));
                m.setSize(itemSize(f));
                m.setThumbnail(isImage(f));
                reply(ch, result(m, ResultCode.MRET_SUCCESS, "success"));
                return;
            }
            case "get":
                get(ch, r);
                return;
            case "put":
                put(ch, r);
                return;
            case "mkdir": {
                File f = resolve(r.name(0));
                boolean made = f != null && (r.has("recursive") ? f.mkdirs() : f.mkdir());
                reply(ch, result(new ValueResponse(), f == null ? ResultCode.MRET_ERR_ACCESS_DENIED
                        : made ? ResultCode.MRET_SUCCESS
                        : f.exists() ? ResultCode.MRET_ERR_EXIST_ALREADY : ResultCode.MRET_ERR_INVALID_PATH, "mkdir"));
                return;
            }
            case "rename": {
                File from = resolve(r.name(0));
                String to = r.name(1);
                File dest = to.contains("/") ? resolve(to) : (from == null ? null : new File(from.getParentFile(), to));
                ResultCode rc = from == null || dest == null ? ResultCode.MRET_ERR_ACCESS_DENIED
                        : !from.exists() ? ResultCode.MRET_ERR_NO_EXIST
                        : dest.exists() ? ResultCode.MRET_ERR_EXIST_ALREADY
                        : from.renameTo(dest) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FAIL;
                reply(ch, result(new ValueResponse(), rc, "rename"));
                return;
            }
            case "rm":
            case "rmdir": {
                // rm\n<path>[\nrecursive][\nforce][\nexceptrootdir][\nfilterset\t(positive|negative)\n<name>..\nlist\tend]
                // rmdir\n<path>[\n(positive|negative)[\tskiphidden](\n<name>)*]
                File f = resolve(r.name(0));
                ResultCode rc;
                java.util.Set<String> names = new java.util.HashSet<>();
                Boolean negative = null;
                boolean skipHidden = false;
                for (int i = 1; i < r.size(); i++) {
                    String n = r.name(i), v = r.value(i);
                    if ("rm".equals(r.command) && "filterset".equals(n)) {
                        negative = "negative".equals(v);
                    } else if ("rmdir".equals(r.command) && i == 1 && ("positive".equals(n) || "negative".equals(n))) {
                        negative = "negative".equals(n);
                        skipHidden = "skiphidden".equals(v);
                    } else if (negative != null && !("list".equals(n) && "end".equals(v))) {
                        names.add(n);
                    }
                }
                if (f == null || f.equals(root) && negative == null && !r.has("exceptrootdir"))
                    rc = ResultCode.MRET_ERR_ACCESS_DENIED;
                else if (!f.exists())
                    rc = ResultCode.MRET_ERR_NO_EXIST;
                else if (negative != null || r.has("exceptrootdir"))
                    rc = removeIn(f, names, negative == null || negative, skipHidden) ? ResultCode.MRET_SUCCESS
                            : ResultCode.MRET_ERR_FAIL;
                else if (f.isDirectory() && "rm".equals(r.command) && !r.has("recursive") && f.list().length > 0)
                    rc = ResultCode.MRET_ERR_FAIL;
                else
                    rc = delete(f) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FAIL;
                reply(ch, result(new ValueResponse(), rc, r.command));
                return;
            }
            case "cp":
            case "mv":
                copy(ch, r);
                return;
            case "getaltname":
                reply(ch, altName(r.name(0)));
                return;
            case "getjob": {
                FileOperationResponse job = jobs.get((int) number(r.name(0)));
                if (job == null)
                    reply(ch, result(new FileOperationResponse(), ResultCode.MRET_ERR_NO_EXIST, "no such job"));
                else
                    reply(ch, job.toJson());
                return;
            }
            case "canceljob":
                reply(ch, result(new ValueResponse(), jobs.remove((int) number(r.name(0))) != null
                        ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_NO_EXIST, "canceljob"));
                return;
            case "searchfile":
                reply(ch, search(r));
                return;
            case "waitsend":
                reply(ch, waitSend(r));
                return;
            case "getdirfilecnt": {
                File f = resolve(r.name(0));
                File[] list = f == null ? null : f.listFiles();
                ValueResponse v = new ValueResponse();
                v.setIntValue(list == null ? 0 : list.length);
                reply(ch, result(v, list == null ? ResultCode.MRET_ERR_NO_EXIST : ResultCode.MRET_SUCCESS, "count"));
                return;
            }
            case "getthumbnail": {
                // an image small enough goes back as it is, as binary data
                File f = resolve(r.name(0));
                if (f == null || !f.isFile() || !isImage(f) || f.length() > 512 * 1024) {
                    reply(ch, result(new ValueResponse(), ResultCode.MRET_ERR_NO_EXIST, "no thumbnail"));
                    return;
                }
                FileHeader hdr = new FileHeader();
                hdr.setLabel(String.valueOf(MessageType.DATA.getCode()));
                hdr.setBinary(Files.readAllBytes(f.toPath()));
                hdr.syncHeader(false);
                write(ch, hdr.getHeader());
                write(ch, hdr.getRawPayload());
                return;
            }
            case "lsshare":
                reply(ch, listShares(r));
                return;
            case "setshare":
                reply(ch, setShare(r));
                return;
            case "rmshare":
                reply(ch, removeShares(r));
                return;
            case "mkfile":
                reply(ch, makeFile(r));
                return;
            case "shutdown":
                reply(ch, result(new ValueResponse(), ResultCode.MRET_SUCCESS, "shutdown"));
                stop();
                return;
            default:
                reply(ch, result(new ValueResponse(), ResultCode.MRET_ERR_NOT_SUPPORT, "not supported"));
        }
    }

    /** lsdir\n<sort>\t(asc|desc)\n<path>\t[skiphidden;][...]\n<start>\n<count>; under a wait, what it sends */
    private String listDir(Request r, Wait wait) {
        File dir = resolve(r.name(1));
        DirectoryListResponse list = new DirectoryListResponse();
        if (dir == null || !dir.isDirectory())
            return result(list, dir == null ? ResultCode.MRET_ERR_ACCESS_DENIED : ResultCode.MRET_ERR_NO_EXIST, "lsdir");
        boolean skipHidden = r.value(1).contains("skiphidden");
        // filter:<image|audio|video>; lists the folders and the files of that media type
        String filter = "";
        for (String option : r.value(1).split(";"))
            if (option.startsWith("filter:"))
                filter = option.substring(7) + "/";
        List<File> files = new ArrayList<>();
        for (File f : dir.listFiles())
            if ((!skipHidden || !f.getName().startsWith(".")) && (wait == null || wait.holds(f))
                    && (f.isDirectory() || mimeType(f).startsWith(filter)))
                files.add(f);
        Comparator<File> order;
        switch (r.name(0)) {
            case "sortbysize":
                order = Comparator.comparingLong(File::length);
                break;
            case "sortbycdate":
            case "sortbymdate":
                order = Comparator.comparingLong(File::lastModified);
                break;
            case "sortbytype":
                order = Comparator.comparing(f -> f.isDirectory() ? "" : mimeType(f));
                break;
            default:
                order = Comparator.comparing(f -> f.getName().toLowerCase());
        }
        if ("desc".equals(r.value(0)))
            order = order.reversed();
        files.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(order));
        int start = (int) Math.max(0, number(r.name(2)));
        int count = r.name(3).isEmpty() ? files.size() : (int) number(r.name(3));
        if (count < 0)
            count = files.size();
        int dirs = 0;
        for (File f : files)
            if (f.isDirectory())
                dirs++;
        for (int i = start; i < files.size() && i < start + count; i++) {
            // a listed entry's path is its name: the app joins it to the folder it listed
            DirectoryEntryResponse e = entry(files.get(i));
            e.setPath(files.get(i).getName());
            list.addItem(e);
        }
        list.setDirPath(unixPath(dir));
        list.setStart(start);
        list.setLength(list.getList().size());
        list.setTotalCnt(files.size());
        list.setTotalDirCnt(dirs);
        list.setPermission("rwl");
        list.setFreeBytes(dir.getUsableSpace());
        list.setTotalBytes(dir.getTotalSpace());
        return result(list, ResultCode.MRET_SUCCESS, "success");
    }

    private DirectoryEntryResponse entry(File f) {
        DirectoryEntryResponse e = new DirectoryEntryResponse();
        e.setPath(unixPath(f));
        e.setDispName(f.getName());
        e.setFileType(f.isDirectory() ? FileType.TYPE_DIR : FileType.TYPE_FILE);
        e.setMimeType(f.isDirectory() ? "" : mimeType(f));
        e.setCtime(time(f.lastModified()));
        e.setMtime(time(f.lastModified()));
        e.setSize(itemSize(f));
        e.setThumbnail(isImage(f));
        return e;
    }

    /** get\n<path>\nprogress\t..[\nnocompress][\noffset:<n>][\nthumbnail\t..]: reply, then the body */
    private void get(FileTransferChannel ch, Request r) throws Exception {
        File f = resolve(r.name(0));
        FileMetaResponse meta = new FileMetaResponse();
        if (f == null || !f.isFile()) {
            reply(ch, result(meta, f == null ? ResultCode.MRET_ERR_ACCESS_DENIED : ResultCode.MRET_ERR_NO_EXIST, "get"));
            return;
        }
        long offset = 0;
        for (int i = 1; i < r.size(); i++)
            if (r.name(i).startsWith("offset:"))
                offset = number(r.name(i).substring(7));
        boolean compress = !r.has("nocompress");
        meta.setName(f.getName());
        meta.setCtime(time(f.lastModified()));
        meta.setMtime(time(f.lastModified()));
        meta.setSize(f.length());
        meta.setCompress(compress);
        reply(ch, result(meta, ResultCode.MRET_SUCCESS, "success"));
        ResultHolder rh = new ResultHolder();
        long left = ch.openSendFile(f, rh, offset, compress);
        if (ResultCode.MRET_SUCCESS != rh.returnCode)
            throw new IOException("cannot read " + f);
        while (left > 0) {
            left -= Math.max(0, ch.sendFromInput(5000, rh, false));
            if (ResultCode.MRET_SUCCESS == rh.returnCode)
                break;
            if (ResultCode.MRET_ERR_TIMEOUT != rh.returnCode)
                throw new IOException("send failed " + rh.returnCode);
        }
        ch.reset();
        if (r.has("thumbnail"))
            ch.sendBuffer(ByteBuffer.allocate(8), 10000); // the receiver's count of bytes
    }

    /** put\n<size>\n<path>[\noverwrite][\nmkdirs][\nrename][\ncompress]...: reply, then the body */
    private void put(FileTransferChannel ch, Request r) throws Exception {
        long size = number(r.name(0));
        File f = resolve(r.name(1));
        TransferStatusResponse status = new TransferStatusResponse();
        if (f == null) {
            reply(ch, result(status, ResultCode.MRET_ERR_ACCESS_DENIED, "put"));
            return;
        }
        if (r.has("mkdirs"))
            f.getParentFile().mkdirs();
        if (f.exists() && r.has("rename")) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            for (int i = 1; f.exists(); i++)
                f = new File(f.getParentFile(), dot > 0 ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot)
                        : name + " (" + i + ")");
        }
        if (f.exists() && !r.has("overwrite")) {
            reply(ch, result(status, ResultCode.MRET_ERR_EXIST_ALREADY, "exists"));
            return;
        }
        if (!f.getParentFile().isDirectory()) {
            reply(ch, result(status, ResultCode.MRET_ERR_DST_NO_EXIST, "no folder"));
            return;
        }
        status.setName(f.getName());
        status.setOffset(0);
        status.setSize(size);
        reply(ch, result(status, ResultCode.MRET_SUCCESS, "success"));
        ResultCode rc = ch.openRecvFile(f, size, null, false, r.has("compress"));
        if (ResultCode.MRET_SUCCESS != rc)
            throw new IOException("cannot write " + f);
        ResultHolder rh = new ResultHolder();
        long got = 0;
        while (got < size) {
            long n = ch.receive(5000, rh);
            got += Math.max(0, n);
            if (ResultCode.MRET_SUCCESS != rh.returnCode && ResultCode.MRET_ERR_TIMEOUT != rh.returnCode)
                break;
        }
        ch.finishOutput(got >= size, got < size, 0);
    }

    /** cp|mv\n<src dir>\t<src name>\n<dst dir>\t<dst name>...: done at once, then getjob reports it */
    private void copy(FileTransferChannel ch, Request r) throws Exception {
        File src = resolve(r.name(0) + "/" + r.value(0));
        File dst = resolve(r.name(1) + "/" + (r.value(1).isEmpty() ? r.value(0) : r.value(1)));
        TransferStatusResponse status = new TransferStatusResponse();
        if (src == null || dst == null || !src.exists()) {
            reply(ch, result(status, src == null || dst == null ? ResultCode.MRET_ERR_ACCESS_DENIED
                    : ResultCode.MRET_ERR_SRC_NO_EXIST, r.command));
            return;
        }
        if (r.has("mkdirs"))
            dst.getParentFile().mkdirs();
        if (dst.exists() && r.has("rename")) {
            String name = dst.getName();
            int dot = name.lastIndexOf('.');
            for (int i = 1; dst.exists(); i++)
                dst = new File(dst.getParentFile(), dot > 0 ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot)
                        : name + " (" + i + ")");
        }
        if (dst.exists() && !r.has("overwrite")) {
            reply(ch, result(status, ResultCode.MRET_ERR_EXIST_ALREADY, r.command));
            return;
        }
        long total = size(src);
        ResultCode rc;
        try {
            if ("mv".equals(r.command))
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else
                copyTree(src, dst);
            rc = ResultCode.MRET_SUCCESS;
        } catch (IOException e) {
            rc = ResultCode.MRET_ERR_FAIL;
        }
        int id = nextJob.getAndIncrement();
        FileOperationResponse job = new FileOperationResponse();
        job.setOperation(r.command);
        job.setSrcUpId(upid);
        job.setSrcPath(unixPath(src));
        job.setDstUpId(upid);
        job.setDstPath(unixPath(dst));
        job.setTotal(total);
        job.setDone(rc == ResultCode.MRET_SUCCESS ? total : 0);
        job.setStatus(rc.getCode());
        job.setJobId(id);
        job.setResCode(ResultCode.MRET_SUCCESS.getCode());
        jobs.put(id, job);
        status.setJobId(id);
        status.setSize(total);
        status.setDone(job.getDone());
        status.setFinish(true);
        reply(ch, result(status, rc, r.command));
    }

    /** getaltname\n<path>: the path, or while it exists the first free one the app's own suffix gives */
    private String altName(String path) {
        PathResponse free = new PathResponse();
        if (resolve(path) == null)
            return result(free, ResultCode.MRET_ERR_ACCESS_DENIED, "getaltname");
        String name = path;
        for (int i = 1; resolve(name).exists(); i++)
            name = TextUtil.appendIndexSuffix(path, i);
        free.setPath(name);
        return result(free, ResultCode.MRET_SUCCESS, "getaltname");
    }

    /**
     * mkfile\n<path>[\noverwrite][\nrmsrc][\nstreaming:<video|audio>:<qualities>:<vcodec>:<acodec>:<container>:..]:
     * a plain stand-in of the PC's converter. Each quality asked for becomes
     * <folder>/.streaming/<name>.<quality>.<container>, holding the source's bytes (no transcoding);
     * the job is done at once and getjob reports it.
     */
    private String makeFile(Request r) throws IOException {
        File src = resolve(r.name(0));
        ValueResponse reply = new ValueResponse();
        if (src == null || !src.isFile())
            return result(reply, src == null ? ResultCode.MRET_ERR_ACCESS_DENIED : ResultCode.MRET_ERR_SRC_NO_EXIST, "mkfile");
        String[] spec = {};
        for (int i = 1; i < r.size(); i++)
            if (r.name(i).startsWith("streaming:"))
                spec = r.name(i).split(":", -1);
        String container = spec.length > 5 && !spec[5].isEmpty() ? spec[5] : "mp4";
        List<File> made = new ArrayList<>();
        for (String quality : (spec.length > 2 ? spec[2] : "").split(","))
            if (!quality.isEmpty())
                made.add(new File(src.getParentFile(), ".streaming/" + src.getName() + "." + quality + "." + container));
        if (made.isEmpty())
            return result(reply, ResultCode.MRET_ERR_INVALID_PARM, "mkfile");
        for (File f : made)
            if (f.exists() && !r.has("overwrite"))
                return result(reply, ResultCode.MRET_ERR_EXIST_ALREADY, "mkfile");
        for (File f : made) {
            f.getParentFile().mkdirs();
            Files.copy(src.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        int id = nextJob.getAndIncrement();
        FileOperationResponse job = new FileOperationResponse();
        job.setOperation(r.command);
        job.setSrcUpId(upid);
        job.setSrcPath(unixPath(src));
        job.setDstUpId(upid);
        job.setDstPath(unixPath(made.get(0)));
        job.setTotal(src.length());
        job.setDone(src.length());
        job.setStatus(ResultCode.MRET_SUCCESS.getCode());
        job.setJobId(id);
        job.setResCode(ResultCode.MRET_SUCCESS.getCode());
        jobs.put(id, job);
        if (r.has("rmsrc"))
            src.delete();
        reply.setJobId(id);
        return result(reply, ResultCode.MRET_SUCCESS, "mkfile");
    }

    /** searchfile\nstart\t0\n<name>\n<max>\n<dir>, then continue|stop\t<cursor> */
    private String search(Request r) {
        DirectoryListResponse list = new DirectoryListResponse();
        if ("start".equals(r.name(0))) {
            File dir = resolve(r.name(3));
            if (dir == null || !dir.isDirectory())
                return result(list, ResultCode.MRET_ERR_NO_EXIST, "searchfile");
            List<File> found = new ArrayList<>();
            find(dir, r.name(1).toLowerCase(), (int) number(r.name(2)), found);
            int id = nextJob.getAndIncrement();
            searches.put(id, found);
            list.setJobId(id);
            for (File f : found)
                list.addItem(entry(f));
            list.setDirPath(unixPath(dir));
            list.setLength(found.size());
            list.setTotalCnt(found.size());
            return result(list, ResultCode.MRET_SUCCESS, "success");
        }
        // everything was found at the start: a continue ends the search (a code other than
        // success or pending ends the client's loop), a stop is acknowledged
        int id = (int) number(r.value(0));
        list.setJobId(id);
        boolean known = searches.remove(id) != null;
        if ("stop".equals(r.name(0)))
            return result(list, ResultCode.MRET_SUCCESS, "stopped");
        return result(list, known ? ResultCode.MRET_EOF : ResultCode.MRET_ERR_NO_EXIST, "search done");
    }

    private static void find(File dir, String name, int max, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (max > 0 && found.size() >= max)
                return;
            if (f.getName().toLowerCase().contains(name))
                found.add(f);
            if (f.isDirectory())
                find(f, name, max, found);
        }
    }

    // ------------------------------------------------------------------ waits

    /** Entries of a folder sent to other users (none named: all), until the wait's end. */
    class Wait {
        final Set<String> recipients = new java.util.HashSet<>();
        final Set<String> names = new java.util.HashSet<>();
        File folder;
        boolean negative;
        /** the end in UTC seconds, which the message names and the login repeats as the long id */
        long end;

        /** f is an entry the wait sends, or lies in one; the folder itself is listed */
        boolean holds(File f) {
            for (File p = f; p != null; p = p.getParentFile())
                if (folder.equals(p.getParentFile()))
                    return names.isEmpty() || names.contains(p.getName()) != negative;
            return folder.equals(f);
        }

        /** A recipient logged in for the wait may list, look at and get what it sends, while it lasts. */
        boolean lets(String peerUser, Request r) {
            File f = resolve("lsdir".equals(r.command) ? r.name(1) : r.name(0));
            return "chkalive".equals(r.command) || recipients.contains(peerUser) && end > System.currentTimeMillis() / 1000
                    && ("lsdir".equals(r.command) || "getinfo".equals(r.command) || "get".equals(r.command))
                    && f != null && holds(f);
        }
    }

    /** The live wait that a login's "waitid\t<id>:<end>" names, or null. */
    private Wait waitOf(Request login) {
        for (int i = 0; i < login.size(); i++) {
            String[] v = login.value(i).split(":");
            Wait w = "waitid".equals(login.name(i)) && v.length > 1 ? waits.get((int) number(v[0])) : null;
            if (w != null && w.end == number(v[1]) && w.end > System.currentTimeMillis() / 1000)
                return w;
        }
        return null;
    }

    /**
     * waitsend\n<recipient>..\nlist\tend\n<folder>[\n(positive|negative)\twaittime:N;..\n<name>..]: a
     * wait of the folder's named entries (or all but them) for the recipients, of N seconds or else
     * 7 days; the reply counts what it sends and gives its id and end.
     */
    private String waitSend(Request r) {
        Wait w = new Wait();
        int i = 0;
        for (; i < r.size() && !("list".equals(r.name(i)) && "end".equals(r.value(i))); i++)
            w.recipients.add(r.name(i));
        w.folder = resolve(r.name(i + 1));
        FileWaitResponse reply = new FileWaitResponse();
        if (w.folder == null || !w.folder.isDirectory())
            return result(reply, ResultCode.MRET_ERR_NO_EXIST, "no such folder");
        long seconds = 7 * 86400L;
        w.negative = "negative".equals(r.name(i + 2));
        for (String option : r.value(i + 2).split(";"))
            if (option.startsWith("waittime:") && number(option.substring(9)) > 0)
                seconds = number(option.substring(9));
        for (int n = i + 3; n < r.size(); n++)
            w.names.add(r.name(n));
        w.end = System.currentTimeMillis() / 1000 + seconds;
        File[] entries = w.folder.listFiles();
        java.util.Arrays.sort(entries);
        int count = 0;
        for (File f : entries)
            if (w.holds(f)) {
                if (count == 0)
                    reply.setFirstFileName(f.getName());
                count++;
                reply.setTotalSize(reply.getTotalSize() + size(f));
            }
        int id = nextJob.getAndIncrement();
        waits.put(id, w);
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.setTimeInMillis(w.end * 1000);
        reply.setWaitId(id);
        reply.setFileCount(count);
        reply.setExpireDateTime(TextUtil.formatCalendar(end));
        return result(reply, ResultCode.MRET_SUCCESS, "success");
    }

    // ------------------------------------------------------------------ shares

    /** setshare\n<folder>\n<user>\n<flags>: the folder is shared with the user, the flags replacing any before */
    private String setShare(Request r) {
        File dir = resolve(r.name(0));
        if (dir == null || !dir.isDirectory() || r.name(1).isEmpty())
            return result(new ValueResponse(), ResultCode.MRET_ERR_INVALID_PATH, "Invalid Directory Path");
        shares.computeIfAbsent(dir, d -> new ConcurrentHashMap<>()).put(r.name(1), r.name(2));
        return result(new ValueResponse(), ResultCode.MRET_SUCCESS, "Success");
    }

    /** lsshare\n<folder>\n\t[\n<start>[\n<count>]]: the users the folder is shared with and their flags */
    private String listShares(Request r) {
        File dir = resolve(r.name(0));
        UserListResponse list = new UserListResponse();
        if (dir == null || !dir.isDirectory())
            return result(list, ResultCode.MRET_ERR_INVALID_PATH, "Invalid path");
        List<String> users = new ArrayList<>(shares.getOrDefault(dir, java.util.Collections.emptyMap()).keySet());
        java.util.Collections.sort(users);
        int start = (int) Math.min(number(r.name(2)), users.size());
        int count = r.name(3).isEmpty() ? users.size() : (int) number(r.name(3));
        for (String u : users.subList(start, Math.min(users.size(), start + Math.max(0, count)))) {
            UserInfo info = new UserInfo();
            info.setUserId(u);
            info.setPermission(shares.get(dir).get(u));
            list.addUser(info);
        }
        list.setTotalCount(users.size());
        list.setStart(start);
        list.setLength(list.getUsers().size());
        return result(list, ResultCode.MRET_SUCCESS, "Success");
    }

    /** rmshare\n<folder>\t[recursive]\n<user>|\t: the user's share (or every share) of the folder, and with recursive of the folders below */
    private String removeShares(Request r) {
        File dir = resolve(r.name(0));
        if (dir == null || !dir.isDirectory())
            return result(new ValueResponse(), ResultCode.MRET_ERR_INVALID_PATH, "Invalid Directory Path");
        String dirPath = dir.getPath() + File.separator;
        for (File d : shares.keySet())
            if (d.equals(dir) || "recursive".equals(r.value(0)) && d.getPath().startsWith(dirPath)) {
                if (r.name(1).isEmpty())
                    shares.remove(d);
                else
                    shares.get(d).remove(r.name(1));
            }
        return result(new ValueResponse(), ResultCode.MRET_SUCCESS, "Success");
    }

    private boolean sharedWith(String peerUser) {
        for (Map<String, String> users : shares.values())
            if (users.containsKey(peerUser))
                return true;
        return false;
    }

    /** A user a folder is shared with for reading may list, look at and get what lies in it. */
    private boolean shareLets(String peerUser, Request r) {
        if ("chkalive".equals(r.command))
            return true;
        if (!("lsdir".equals(r.command) || "getinfo".equals(r.command) || "get".equals(r.command)))
            return false;
        for (File p = resolve("lsdir".equals(r.command) ? r.name(1) : r.name(0)); p != null; p = p.getParentFile())
            if (shares.getOrDefault(p, java.util.Collections.emptyMap()).getOrDefault(peerUser, "").contains("r"))
                return true;
        return false;
    }

    // ------------------------------------------------------------------ helpers

    /** A path the peer names, inside the served folder, or null when it leads out of it. */
    private File resolve(String path) {
        String p = TextUtil.nonNullOrDefault(path, "", true).replace('\\', '/');
        File f = new File(root, p.startsWith("/") ? p.substring(1) : p);
        try {
            File c = f.getCanonicalFile();
            File rc = root.getCanonicalFile();
            return c.equals(rc) || c.getPath().startsWith(rc.getPath() + File.separator) ? c : null;
        } catch (IOException e) {
            return null;
        }
    }

    private String unixPath(File f) {
        try {
            String r = root.getCanonicalPath();
            String p = f.getCanonicalPath();
            String rel = p.length() > r.length() ? p.substring(r.length()) : "";
            return rel.isEmpty() ? "/" : rel.replace(File.separatorChar, '/');
        } catch (IOException e) {
            return "/";
        }
    }

    private static String time(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return TextUtil.formatCalendar(c);
    }

    private static String mimeType(File f) {
        String m = URLConnection.guessContentTypeFromName(f.getName());
        return m == null ? "application/octet-stream" : m;
    }

    private static boolean isImage(File f) {
        return f.isFile() && mimeType(f).startsWith("image/");
    }

    /** A file's length, or a folder's count of entries, which the app shows as its items. */
    private static long itemSize(File f) {
        if (!f.isDirectory())
            return f.length();
        String[] names = f.list();
        return names == null ? 0 : names.length;
    }

    private static long size(File f) {
        if (!f.isDirectory())
            return f.length();
        long n = 0;
        for (File c : f.listFiles())
            n += size(c);
        return n;
    }

    private static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File c : src.listFiles())
                copyTree(c, new File(dst, c.getName()));
        } else {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes the entries of dir named (positive) or not named (negative) in names. */
    private static boolean removeIn(File dir, java.util.Set<String> names, boolean negative, boolean skipHidden) {
        File[] files = dir.listFiles();
        if (files == null)
            return false;
        boolean ok = true;
        for (File c : files) {
            if (skipHidden && c.getName().startsWith("."))
                continue;
            if (names.contains(c.getName()) != negative)
                ok &= delete(c);
        }
        return ok;
    }

    private static boolean delete(File f) {
        if (f.isDirectory())
            for (File c : f.listFiles())
                delete(c);
        return f.delete();
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String result(BaseResponse r, ResultCode code, String text) {
        r.setResCode(code.getCode());
        r.setResult(text);
        return r.toJson();
    }

    private static void reply(FileTransferChannel ch, String json) throws IOException {
        FileHeader hdr = new FileHeader();
        hdr.setLabel(String.valueOf(MessageType.JSON.getCode()));
        hdr.setText(json);
        hdr.syncHeader(false);
        write(ch, hdr.getHeader());
        write(ch, hdr.getRawPayload());
    }

    private static void write(FileTransferChannel ch, byte[] bytes) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        ResultCode rc;
        do {
            rc = ch.sendBufferOnce(b, 5000, false);
        } while (ResultCode.MRET_ERR_TIMEOUT == rc);
        if (ResultCode.MRET_SUCCESS != rc)
            throw new IOException("write failed " + rc);
    }

    /** The next command's text, or null when the peer went away. */
    private static String receive(FileTransferChannel ch) {
        FileHeader hdr = new FileHeader();
        ResultCode rc;
        do {
            rc = ch.sendBuffer(ByteBuffer.wrap(hdr.getHeader()), 60000);
        } while (ResultCode.MRET_ERR_TIMEOUT == rc);
        if (ResultCode.MRET_SUCCESS != rc)
            return null;
        int length = hdr.parseHeaderLength();
        if (length < 0)
            return null;
        byte[] payload = new byte[length];
        if (ResultCode.MRET_SUCCESS != ch.sendBuffer(ByteBuffer.wrap(payload), 30000))
            return null;
        hdr.setPayload(payload);
        return hdr.syncHeader(true) ? hdr.getText() : null;
    }

    /** A command text parsed by the app's ResponseParser: the command and its lines as pairs. */
    static class Request {
        final String command;
        final List<NameValuePair> pairs = new ArrayList<>();

        private Request(String command) {
            this.command = command;
        }

        static Request of(String text) {
            if (text == null)
                return null;
            ResponseParser p = new ResponseParser();
            p.parse(text.endsWith("\n") || text.contains("\n") ? text : text + "\n");
            Request r = new Request(p.getHeader());
            for (int i = 0; p.getPair(i) != null; i++)
                r.pairs.add(p.getPair(i));
            return r;
        }

        int size() {
            return pairs.size();
        }

        String name(int i) {
            return i < pairs.size() ? TextUtil.nonNullOrDefault(pairs.get(i).getName(), "", false) : "";
        }

        String value(int i) {
            return i < pairs.size() ? TextUtil.nonNullOrDefault(pairs.get(i).getValue(), "", false) : "";
        }

        boolean has(String name) {
            for (NameValuePair p : pairs)
                if (name.equals(p.getName()))
                    return true;
            return false;
        }
    }
}
