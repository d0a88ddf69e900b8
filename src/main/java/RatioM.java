/*
 * Scans every class file in the JAR named by the first argument and sorts its methods into those
 * that contain at least one method-call instruction and those that contain none. Each class is
 * parsed with the ASM tree API, and each method's instruction list is walked to look for calls.
 * Results build up in two static insertion-ordered sets. Those sets are then written one entry per
 * line to two text files in the working directory, and their sizes are printed.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;

public class RatioM {

    /**
     * Holds keys of methods with at least one METHOD_INSN; being static, repeated scans in one JVM
     * accumulate into it.
     */
    private static Set invokMethods = new LinkedHashSet();
    /**
     * Holds keys of methods with no calls; kept disjoint from invokMethods by the removeAll below.
     */
    private static Set nInvokMethods = new LinkedHashSet();
    private static Set linkedMethods = new LinkedHashSet();


public static void main(String[] args) {

        System.out.println("----------------------------------- executing ----------\n");
            // Expects the JAR path as the first argument.
            String jarFileName = args[0];

        // Try-with-resources closes the JAR after the scan, even when it throws.
        try (JarFile jarFile = new JarFile(new File(jarFileName))) {
            getInvokableMethodsAndNonInvok(jarFile);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

/*
Method: getInvokableMethodsAndNonInvok()
Parameter: JarFile
Return: List<MethodNode> (always null)
Purpose: Collects the methods that contain method invocations and those that contain none,
         and saves them to invoked_methods.txt and nonInvoked_methods.txt
 */
public static List<MethodNode> getInvokableMethodsAndNonInvok(JarFile myFile) throws Exception{

        Enumeration<JarEntry> entries = myFile.entries();
        while(entries.hasMoreElements()) {
/*
In this case we iterate the class files and iterate
 each method instruction found within each class
 */
                JarEntry entry = entries.nextElement();
                String entryFile = entry.getName();

                // The prefixes are matched against the raw entry name with no trailing slash, so
                // "de" also skips "demo/A.class"; matching entries get no processing at all.
                if (entryFile.startsWith("CallGraph") || entryFile.startsWith("android") || entryFile.startsWith("agency") || entryFile.startsWith("de") || entryFile.startsWith("pl") || entryFile.startsWith("com") || entryFile.startsWith("okhttp3")) {

                } else if (entryFile.endsWith(".class")) {

                    ClassNode mClassNode = new ClassNode();
                    InputStream classStream = myFile.getInputStream(entry);
                    ClassReader cReader = new ClassReader(classStream);
                    classStream.close();
                    // Flags 0 keeps method bodies, so m.instructions is populated; an abstract
                    // method has an empty list and ends up as non-invoking.
                    cReader.accept(mClassNode, 0);

                    List<MethodNode> mMethods = mClassNode.methods;


                    for(MethodNode m : mMethods) {
                        InsnList instructions = m.instructions;

                        int i = 0;
                        while (i < instructions.size()){
                            AbstractInsnNode instruction = instructions.get(i);

                            // Only METHOD_INSN counts; invokedynamic has its own type,
                            // INVOKE_DYNAMIC_INSN, and does not mark a method.
                            if(instruction.getType()==AbstractInsnNode.METHOD_INSN){
                                // The key joins the internal class name and the method name
                                // without a separator or descriptor, e.g. "a/B" + "run" gives
                                // "a/Brun", so overloads share one key.
                                invokMethods.add(mClassNode.name + m.name);

                            }
                            i++;

                        }

                        nInvokMethods.add(mClassNode.name + m.name);
                        // Re-removing after each add means a key goes only to invokMethods if any
                        // overload with that key makes a call, whichever overload comes first.
                        nInvokMethods.removeAll(invokMethods);
                    }

                }
        }


        //Creating a new file for all methods that make calls
        BufferedWriter writer = new BufferedWriter(new FileWriter("invoked_methods.txt"));
        // LinkedHashSet iteration writes keys in first-seen order.
        for (Object inv: invokMethods){
            writer.write((String) inv);
            writer.newLine();
        }
        writer.close();

        //Creating a new file for all methods that make no calls
        PrintWriter out = new PrintWriter("nonInvoked_methods.txt");
        for (Object ninv: nInvokMethods){
            out.println((String) ninv);
        }
        out.close();


        System.out.format("[*] Number of Non Invoked Methods: %d\n",nInvokMethods.size());
        System.out.format("[*] Number of Invoked Methods: %d\n ", invokMethods.size() );
        System.out.println("[*] Please check this directory, invoked_methods.txt has been created\nand nonInvoked_mehotds.txt has been created");


        return null;

 }
}
