package com.midadex.isimilar.distributed;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.Image;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.distributed.util.ZooKeeperFacade;
import com.midadex.isimilar.io.MemoryDataInput;
import com.midadex.isimilar.search.ImageQuery;
import com.midadex.isimilar.search.ImageSearcher;
import com.midadex.isimilar.search.MultiSearcher;
import com.midadex.isimilar.search.Query;
import com.midadex.isimilar.search.TopSimilars;
import com.midadex.isimilar.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class WarehouseSearcher
implements ImageSearcher {

    private final Map<String, ImageSearcher> server2Searcher = new HashMap<>();
    private final MultiSearcher multiSearcher = new MultiSearcher();
    private final ZooKeeperFacade zk;
    private final String node;
    private final String warehouse;


    private final Watcher shardServerWatcher = new Watcher() {

        public void process(WatchedEvent event) {
            String path = event.getPath();
            if (path != null && path.equals(node)) {
                switch (event.getType()) {
                    case NodeDeleted:
                        try {
                            close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case NodeDataChanged:
                        shardServerChanged(getShardServersFromZK());
                        break;
                    default:
                        break;
                }
            }
        }
    };



    private WarehouseSearcher(ZooKeeperFacade zk, String warehouse)
    throws SimilarException, IOException
    {
        this.zk = zk;
        node = ZooKeeperFacade.joinPath(ZooKeeperFacade.joinPath("/isimilar_v2/warehouse",
                warehouse), "/shard_servers");
        this.warehouse = warehouse;
        init();
    }

    private void init()
    throws SimilarException, IOException
    {
        if (!zk.znodeExist(node, null)) {
            throw new SimilarException("No shard is available, node is " + node);
        }
        Set<String> servers = getShardServersFromZK();
        if (servers.isEmpty()) {
            throw new SimilarException("No shard is available");
        }
        for (String server : servers) {
            ImageSearcher searcher = SearcherClient.create(server);
            multiSearcher.addSearcher(searcher);
            server2Searcher.put(server, searcher);
        }

        System.out.println("shard servers: " + servers);

    }

    private void shardServerChanged(Set<String> newServers) {
        Iterator<Map.Entry<String, ImageSearcher>> iterator = server2Searcher.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ImageSearcher> entry = iterator.next();
            if (newServers.contains(entry.getKey())) {
                continue;
            }
            iterator.remove();
            multiSearcher.removeSearcher(entry.getValue());
            try {
                entry.getValue().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println("Remove shard server " + entry.getKey());
            
        }
        newServers.removeAll(server2Searcher.keySet());
        for (String server : newServers) {
            ImageSearcher searcher;
            try {
                searcher = SearcherClient.create(server);
            } catch (IOException e) {
                continue;
            }
            multiSearcher.addSearcher(searcher);
            server2Searcher.put(server, searcher);
            System.out.println("Add shard server " + server);
        }
    }

    public static WarehouseSearcher open(String warehouse, Config conf)
    throws SimilarException, IOException
    {
        ZooKeeperFacade zk = new ZooKeeperFacade(conf);
        return new WarehouseSearcher(zk, warehouse);
    }

    private Set<String> getShardServersFromZK() {
        return parseServerFromBytes(zk.znodeData(node, shardServerWatcher));
    }

    private static Set<String> parseServerFromBytes(byte[] bytes) {
        Set<String> servers = new HashSet<String>();
        if (bytes == null || bytes.length <= 0) {
            return servers;
        }
        MemoryDataInput in = new MemoryDataInput();
        in.setBuffer(bytes, bytes.length);
        try {
            while (in.available() > 0) {
                servers.add(in.readUTF());
            }
        } catch (IOException e) {
            servers.clear();
        } 
        return servers;
    }

    public void close()
    throws IOException
    {
        multiSearcher.close();
    }
    

    public TopSimilars findSimilars(Query query, int count)
    throws SimilarException, IOException
    {
        return multiSearcher.findSimilars((query instanceof WarehouseQuery) 
                ? query
                : new WarehouseQuery(warehouse, query),
                count);
    }
    
    
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2) {
            System.out.println("Usage:");
            System.out.println("\tparam[0]: warehouse name");
            System.out.println("\tparam[1]: config file URL");
            return;
        } 

        System.out.println("init...");
        Config conf = new Config(false);
        URI url = new URI(args[1]);
        conf.addConfigSource(url.toURL().openStream());
        ImageSearcher searcher = open(args[0], conf);

        System.out.println("init OK");
        System.out.print("Input file>");
        Scanner reader = new Scanner(System.in);

        while (true) {
            String queryImPath = reader.nextLine();
            if (queryImPath.equals("exit")) {
                searcher.close();
                break;
            }
            File queryFile = new File(queryImPath);
            if (!queryFile.exists()) {
                System.out.println("File is not exist " + queryImPath);
            } else {
                Query query = new ImageQuery(new Image(FileUtil.fileToBytes(queryFile)));
                long t1 = System.currentTimeMillis();
                TopSimilars top = searcher.findSimilars(new WarehouseQuery(args[0], query), 30);
                System.out.printf("Cost: %dms\n", System.currentTimeMillis() - t1);
    
                System.out.println(top);
            }
            System.out.print("Input file>");
        }

    }

}
