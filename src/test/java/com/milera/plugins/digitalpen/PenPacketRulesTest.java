/*
 * Drives PenStreamManager's packet handling end to end under Robolectric. Each test binds a
 * PenStandIn pen through BleManager, feeds it framed notification packets and checks two logs: the
 * coordinate events passed to the PenCallback, and the command frames the pen received. The setup
 * method connects and binds before each test, then empties both logs, so every assertion sees only
 * what its own packets caused. Packet payloads come from points(), whose first byte packs the
 * package number and item type. The last test leaves the pen aside and checks UpdateManager's
 * download and update-check paths against a local HTTP server.
 */
package com.milera.plugins.digitalpen;

import static com.milera.plugins.digitalpen.DigitalpenPluginTest.idle;
import static com.milera.plugins.digitalpen.DigitalpenPluginTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hw.hanvonpentech.BleException;
import com.hw.hanvonpentech.BleGattCallback;
import com.hw.hanvonpentech.BleManager;
import com.hw.hanvonpentech.DownloadCallback;
import com.hw.hanvonpentech.PenCallback;
import com.hw.hanvonpentech.PenStreamManager;
import com.hw.hanvonpentech.UpdateManager;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.PenCoordinate;

import android.bluetooth.BluetoothGatt;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The rules PenStreamManager applies to the packets a bound pen notifies. */
@RunWith(RobolectricTestRunner.class)
public class PenPacketRulesTest {

    /**
     * One pen per test instance; its commands list collects every successful write as hex text.
     */
    private final PenStandIn pen = new PenStandIn("TD-602-12345");
    /**
     * Each onPenData call is logged as its state, followed by " x,y" only when the state is -114,
     * so a point reads as "-114 10,20".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void bindThePen() {
        BleManager.getInstance().enableBle(RuntimeEnvironment.getApplication(), null);
        BleDevice device = new BleDevice(pen.device);
        // The connection callbacks are left empty; bindPen below is handed the same BleDevice.
        BleManager.getInstance().connectDevice(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }

            @Override
            public void onDisConnected(boolean active, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }
        });
        idle(100);
        PenStreamManager.getInstance().bindPen(device, new PenCallback() {
            @Override
            public void onConnectResult(boolean success, String message) {
            }

            @Override
            public void onPenData(PenCoordinate coordinate) {
                // String concatenation turns the int state into text first, then appends the
                // coordinates only for state -114.
                events.add(coordinate.state + (coordinate.state == -114 ? " " + coordinate.x + "," + coordinate.y : ""));
            }

            @Override
            public void onMemoryInfo(int battery, int memory, int offlineDataLength) {
            }

            @Override
            public void onDeviceInfo(String hardwareVersion, String firmwareVersion, String serialNumber) {
            }

            @Override
            public void onPenTime(long time) {
            }

            @Override
            public void onPenStatus(int status) {
            }
        });
        idle(2000);
        // Realtime mode is switched off before the logs are cleared, so its command frame and any
        // reply stay out of every test's expectations.
        PenStreamManager.getInstance().sendRealtimeOff();
        idle(100);
        events.clear();
        pen.commands.clear();
    }

    @Test
    public void packetsWithAWrongCrcAreDroppedAndAcknowledgementsCarryTheCrc() {
        byte[] packet = PenStandIn.frame(0x9F, points(0, 4, new int[][]{{100, 200}}));
        byte[] broken = packet.clone();
        // Flipping the lowest bit of the trailing CRC byte leaves the payload intact, so an empty
        // event list shows the packet was rejected for its CRC alone.
        broken[broken.length - 1] ^= 0x01;
        pen.send(broken);
        idle(100);
        assertEquals("[]", events.toString());
        pen.send(packet);
        idle(100);
        // The same packet with its correct CRC is accepted and yields one event.
        assertEquals("[-26]", events.toString());

        // The commands list ends up holding exactly one frame, so this 0xDF packet was
        // acknowledged while the 0x9F packet above was not.
        pen.send(PenStandIn.frame(0xDF, points(1, 4, new int[][]{{300, 400}})));
        idle(100);
        // Expected acknowledgement: header 0x02, command 0x1F, length 1, payload 0x02, then
        // PenStandIn.crc over those first four bytes.
        byte[] ack = {0x02, 0x1F, 0x01, 0x02, 0};
        ack[4] = (byte) PenStandIn.crc(ack, 4);
        assertEquals("[" + PenStandIn.hex(ack) + "]", pen.commands.toString());
    }

    @Test
    public void repeatedPackagesAreDroppedAndLatePackagesReplayInOrder() {
        byte[] first = PenStandIn.frame(0x9F, points(0, 4, new int[][]{{100, 100}}));
        pen.send(first);
        // Package 0 sent twice must yield one event, and package 2 arriving before package 1 must
        // wait until package 1 fills the gap, so the points come out as 200,200 then 300,300.
        pen.send(first);
        pen.send(PenStandIn.frame(0x9F, points(2, 4, new int[][]{{300, 300}})));
        pen.send(PenStandIn.frame(0x9F, points(1, 4, new int[][]{{200, 200}})));
        idle(100);
        assertEquals("[-26, -114 200,200, -114 300,300]", events.toString());

        pen.send(PenStandIn.frame(0xDF, points(3, 4, new int[][]{{400, 400}})));
        // The repeated package 3 adds one event, not two (three earlier plus one makes four), yet
        // both copies are acknowledged, giving two written commands.
        pen.send(PenStandIn.frame(0xDF, points(3, 4, new int[][]{{400, 400}})));
        idle(100);
        assertEquals(4, events.size());
        assertEquals(2, pen.commands.size());
    }

    @Test
    public void penDownMovesAndPenUpFollowTheItemsAndTheMode() {
        // Package 0 from stroke() carries the points 10,20 and 30,40; package 1 adds one more
        // item.
        pen.send(PenStandIn.frame(0x9F, stroke(0, new int[][]{{10, 20}, {30, 40}})));
        pen.send(PenStandIn.frame(0x9F, points(1, 4, new int[][]{{50, 60}})));
        idle(100);
        assertEquals("[-26, -114 10,20, -114 30,40, -25, -26]", events.toString());

        events.clear();
        // Package 2 opens with a type-7 item, which points() pads with five zero bytes and no
        // points; realtime mode is then switched on.
        pen.send(PenStandIn.frame(0x9F, points(2, 7, new int[0][])));
        PenStreamManager.getInstance().sendRealtimeOn();
        idle(100);
        pen.send(PenStandIn.frame(0x9F, points(3, 4, new int[][]{{70, 80}})));
        idle(100);
        // "021000D4" is header 0x02, command 0x10, zero length and its CRC byte, the frame
        // sendRealtimeOn is expected to write.
        assertTrue(pen.commands.contains("021000D4"));
        assertEquals("[-25, -114 70,80]", events.toString());
    }

    @Test
    public void underFirmwareType1AnItemOfUnknownTypeEndsItsPacket() throws Exception {
        // This version byte is returned in the 0x18 answer, and the pen-info query below lets the
        // manager read it before parsing.
        pen.firmwareVersion = 0x32; // "132": the first coordinate format
        PenStreamManager.getInstance().sendPenInfoQuery();
        idle(100);
        // handleBleData is private, so it is reached by reflection and run on its own thread; a
        // parse that never returns leaves the thread alive after the five-second join.
        Method handle = PenStreamManager.class.getDeclaredMethod("handleBleData", byte[].class);
        handle.setAccessible(true);
        // Item type 0 opens the package, followed by one point.
        byte[] packet = PenStandIn.frame(0x9F, points(0, 0, new int[][]{{100, 200}}));
        Thread parser = new Thread(() -> {
            try {
                handle.invoke(PenStreamManager.getInstance(), (Object) packet);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // As a daemon, a hung parser thread does not keep the test JVM running.
        parser.setDaemon(true);
        parser.start();
        parser.join(5000);
        assertFalse(parser.isAlive());
    }

    @Test
    public void aFailedWriteIsResentAndTheCommandQueuedBehindItFollows() {
        // Only the next write fails: the time query (0x15) is reported as a GATT failure and not
        // recorded, so its single entry comes from the resend, and the serial-number query (0x14)
        // follows it.
        pen.failWrites = 1;
        PenStreamManager.getInstance().sendPenTimeQuery();
        PenStreamManager.getInstance().sendSerialNumberQuery();
        idle(100);
        assertEquals("[02150095, 02140080]", pen.commands.toString());
    }

    @Test
    public void firmwareOfWholePackagesIsPackedAndAnUpdateAnswerThatIsNoJsonIsReported() throws Exception {
        // Port 0 lets the system pick a free port; /firmware answers with 351 + 1912 = 2263 zero
        // bytes and every other path with an HTML page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/firmware") ? new byte[351 + 1912]
                    : "<html></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            CompletableFuture<Integer> packages = new CompletableFuture<>();
            UpdateManager.downloadFirmware(site + "/firmware", new DownloadCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onFinish(ArrayList result) {
                    // Only the number of packages in the result is checked.
                    packages.complete(result.size());
                }
            });
            // The 2263-byte image is expected to be packed into two packages.
            assertEquals(2, (int) packages.get(10, TimeUnit.SECONDS));
            CompletableFuture<Integer> state = new CompletableFuture<>();
            // An HTML page where JSON is expected must be reported with result 400.
            UpdateManager.checkUpdate(site + "/version", (result, downloadSite, message) -> state.complete(result));
            assertEquals(400, (int) state.get(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when an assertion or a timeout fails.
            server.stop(0);
        }
    }

    /** Package pkg opening with an item of the given type; point items carry the points. */
    private static byte[] points(int pkg, int type, int[][] points) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Package number shifted left three bits, item type in the low bits: package 2 with type 4
        // gives 0x14.
        out.write(pkg << 3 | type);
        for (int[] point : points) {
            // Each point takes six bytes: 200 and 0, then x and y as little-endian 16-bit values,
            // so 300 becomes 0x2C 0x01.
            out.write(new byte[]{(byte) 200, 0, (byte) point[0], (byte) (point[0] >> 8), (byte) point[1],
                    (byte) (point[1] >> 8)}, 0, 6);
        }
        // A type-7 item is followed by five zero bytes.
        if (type == 7) {
            out.write(new byte[5], 0, 5);
        }
        return out.toByteArray();
    }
}
