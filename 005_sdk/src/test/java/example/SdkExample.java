package example;

import com.pingan.openbank.api.sdk.client.ApiClient;
import com.pingan.openbank.api.sdk.client.H5Client;
import com.pingan.openbank.api.sdk.common.http.HttpResult;
import com.pingan.openbank.api.sdk.entity.FileRequest;
import com.pingan.openbank.api.sdk.entity.FileRsp;
import com.pingan.openbank.api.sdk.entity.GetFile;
import com.pingan.openbank.api.sdk.entity.OrderFile;
import com.pingan.openbank.api.sdk.entity.OrderFileRequest;
import com.pingan.openbank.api.sdk.entity.Progress;
import com.pingan.openbank.api.sdk.entity.ProgressRequest;
import com.pingan.openbank.api.sdk.entity.SdkRequest;
import com.pingan.openbank.api.sdk.entity.SignRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * README example: every OpenBankClient operation against the gateway stand-in.
 * Arguments: the ApiClient config file, the H5Client config file (another appId).
 */
public class SdkExample {

    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        // the SDK's token refresh threads are not daemons
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        ApiClient client = ApiClient.getInstance(args[0]);

        SdkRequest request = new SdkRequest();
        request.setInterfaceName("bank/account/balance");
        request.setBody(Collections.singletonMap("account", "6222000011112222"));
        HttpResult result = client.invoke(request);
        System.out.println("invoke: " + result.getData());

        SignRequest verify = new SignRequest();
        verify.setConfigFilePath(args[0]);
        verify.setBizData(result.getData());
        verify.setSign(result.getSign());
        System.out.println("outReqVerify (the bank-signed reply): " + client.outReqVerify(verify));
        SignRequest sign = new SignRequest();
        sign.setConfigFilePath(args[0]);
        sign.setBizData("{\"orderNo\":\"A001\",\"status\":\"OK\"}");
        System.out.println("outRespSign: " + client.outRespSign(sign));

        File file = File.createTempFile("statement", ".txt");
        Files.write(file.toPath(), "2024-01-01,100.00\n".getBytes(StandardCharsets.UTF_8));
        FileRequest upload = new FileRequest();
        upload.setFile(file);
        upload.setFilePathName("/upload/" + file.getName());
        String fileNo = client.fileUpload(upload);
        System.out.println("fileUpload: fileNo=" + fileNo);
        FileRequest download = new FileRequest();
        download.setFileNo(fileNo);
        download.setFilePathName(file.getPath() + ".downloaded");
        client.fileDownLoad(download);
        System.out.println("fileDownLoad: same bytes as uploaded = " + Arrays.equals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(download.getFilePathName()).toPath())));

        GetFile query = new GetFile();
        query.setAccount("6222000011112222");
        query.setBeginDate("20240101");
        query.setEndDate("20240131");
        FileRsp receipts = client.queryOrderFile(query);
        for (OrderFile f : receipts.getData()) {
            System.out.println("queryOrderFile: " + f.getFileName() + " (" + f.getFileSize() + " bytes)");
        }
        File downPath = Files.createTempDirectory("receipts").toFile();
        OrderFileRequest order = new OrderFileRequest();
        order.setDownPath(downPath.getPath());
        order.setOrderFiles(receipts.getData());
        String task = client.orderFileDownload(order);
        System.out.println("orderFileDownload: task " + task + " into " + downPath);
        ProgressRequest progress = new ProgressRequest();
        progress.setTaskName(task);
        progress.setDownPath(downPath.getPath());
        for (int i = 0; i < 50; i++) {
            Thread.sleep(200);
            List<Progress> state = client.queryProgress(progress);
            if (state.stream().allMatch(p -> "100%".equals(p.getProgress())) || i == 49) {
                state.forEach(p -> System.out.println("queryProgress: " + p.getFileName() + " " + p.getProgress()));
                break;
            }
        }

        H5Client h5 = H5Client.getInstance(args[1]);
        SdkRequest login = new SdkRequest();
        login.setConfigFilePath(args[1]);
        login.setInterfaceName("H5-LOAN-01");
        login.setBody(Collections.singletonMap("userId", "u-1001"));
        System.out.println("H5Client.invoke: " + ((HttpResult) h5.invoke(login)).getData());
    }
}
