/*
 * Maps IPv4 prefixes to bit strings and stores them in a character trie so an address can be
 * resolved to the longest stored prefix that covers it. Each Subnet's toString is its prefix bits
 * cut to the prefix length, and the trie uses that string as the key, one node per bit. Lookup
 * walks the query's bits and keeps the deepest stored subnet it passes. The /0 entry has an empty
 * key and so lives on the root, which needs its own check.
 */
package edu.melvatix.dasu.dynamic.coordination;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubnetManager {

	/**
	 * Holds a parsed prefix, its bit string cut to the prefix length, and a label that defaults to
	 * the prefix text.
	 */
	public class Subnet implements Comparator<Subnet> {
		String binary;
		Integer length;
		String prefix;
		String label;
		/**
		 * Pads to eight digits. The binary string is parsed back as a decimal number first, so
		 * octet 10 becomes "1010", then 1010, then "00001010".
		 */
		String format = "%1$08d";
		
		public Subnet(String prefix) {
			if (!prefix.contains("/")) {
				prefix = prefix.concat("/24");
			}
			length = Integer.parseInt(prefix.split("/")[1]);
			binary = toBinary(prefix.split("/")[0]).substring(0, length);
			this.prefix = prefix;
			this.label = prefix;
		}
		
		public Subnet(String prefix, String label) {
			// Unlike the one-argument form, this needs an explicit "/n". Without it, split yields
			// one element and index 1 throws.
			length = Integer.parseInt(prefix.split("/")[1]);
			binary = toBinary(prefix.split("/")[0]).substring(0, length);
			this.prefix = prefix;
			this.label = label;
		}
		
		private String toBinary(String ip) {
			String ipBinary = "";
			for (String octet : ip.split("\\.")) {
				String binary = Integer.toBinaryString(Integer.parseInt(octet));
				ipBinary = ipBinary.concat(String.format(format, Integer.parseInt(binary)));
			}
			return ipBinary;
		}
		
		public String getBinaryRepresentation() {
			return binary;
		}
		
		/**
		 * Returns all 32 bits of the address, whatever the prefix length.
		 */
		public String getPaddedBinaryRepresentation() {
			return toBinary(prefix.split("/")[0]);
		}
		
		public String getPrefix() {
			return prefix;
		}

		public Integer getPrefixLength() {
			return length;
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Orders by the full 32-bit address, which at equal length is numeric order, then by
		 * prefix length, so a shorter prefix sorts before longer ones at the same address.
		 */
		public int compare(Subnet s1, Subnet s2) {
			if (!s1.getPaddedBinaryRepresentation().equals(s2.getPaddedBinaryRepresentation())) {
				return s1.getPaddedBinaryRepresentation().compareTo(s2.getPaddedBinaryRepresentation());
			}
			return s1.getPrefixLength().compareTo(s2.getPrefixLength());
		}
		
		@Override
		public String toString() {
			// This string is the trie key, so two subnets with equal bits and length share one
			// node.
			return getBinaryRepresentation();
		}
		
	}
	
	Trie<Subnet> subnets = new Trie<Subnet>();
	
	public String getLongestPrefixMatch(String ip) {
		Subnet sn = new Subnet(ip);
		Subnet max = null;

		for (Subnet s : subnets.getWordsAlongPrefix(sn)) {
			if (max == null) {
				max = s;
			} else {
				if (s.length > max.length) {
					max = s;
				}				
			}
		}		
		
		if (max != null) {
			return max.getPrefix();
		}
		// A /0 prefix has an empty key and is stored on the root, which getWords never visits, so
		// it is checked here.
		if (containsPrefix("0.0.0.0/0")) {
			return "0.0.0.0/0";
		}
		return null;
		
	}	
	
	
	public boolean containsPrefix(String prefix) {
		return subnets.containsWord(new Subnet(prefix));
	}
	
	public void addSubnet (String prefix, String label) {
		subnets.addWord(new Subnet(prefix, label));
	}
	
	public void addSubnet (String prefix) {
		subnets.addWord(new Subnet(prefix));
	}
	
	public void addIp(String ip) {
		addSubnet(ip);
	}
	
	public void addIp(String ip, String label) {
		addSubnet(ip, label);
	}	

	public class Trie<T> {

		private Node<T> root;

		public Trie() {
			this.root = new Node<T>((char) 0, null);
		}

		public Trie(List<T> argInitialWords) {
			this.root = new Node<T>((char) 0, null);
			for (T word : argInitialWords) {
				addWord(word.toString(), word);
			}
		}

		public void addWord(T value) {
			addWord(value.toString(), value);
		}

		public void addWord(String argWord, T value) {
			this.addWord(argWord.toCharArray(), value);
		}

		/**
		 * Nodes created on the way take this word's value but stay non-words. The end node gets
		 * its value overwritten and is marked as a word.
		 */
		public void addWord(char[] argWord, T value) {
			Node<T> currentNode = this.root;
			for (int i = 0; i < argWord.length; i++) {
				if (!currentNode.containsChildValue(argWord[i])) {
					currentNode.addChild(new Node<T>(argWord[i], value));
				}
				currentNode = currentNode.getChild(argWord[i]);
			}
			currentNode.setValue(value);
			currentNode.setIsWord(true);
		}

		public boolean containsPrefix(T argPrefix) {
			return contains(argPrefix.toString().toCharArray(), false);
		}

		public boolean containsWord(T argWord) {
			return contains(argWord.toString().toCharArray(), true);
		}

		public T getWord(T argString) {
			Node<T> node = getNode(argString.toString().toCharArray());
			return ((null != node) && (node.isWord())) ? node.getValue() : null;
		}

		/**
		 * May return the value of a non-word node, i.e. the word that first created it.
		 */
		public T getPrefix(T argString) {
			return getNode(argString.toString().toCharArray()).getValue();
		}
		
		public Set<T> getWordsAlongPrefix(T argString) {
			return getWords(argString.toString().toCharArray());
		}
		
		/**
		 * Collects the value of each word node met while walking the key, stopping early when a
		 * bit has no child. The root itself is not checked.
		 */
		private Set<T> getWords(char[] argString) {
			Set<T> set = new HashSet<T>();			
			Node<T> currentNode = this.root;
			for (int i = 0; (i < argString.length) && (currentNode != null); i++) {
				currentNode = currentNode.getChild(argString[i]);
				if (currentNode == null) {
					return set;
				}	
				if (currentNode.isWord()) {
					set.add(currentNode.getValue());
				}
			}
			return set;
		}
		
		public String toString() {
			return this.root.toString();
		}

		/**
		 * A prefix only needs the node to exist; a word also needs the node flagged as a word.
		 */
		private boolean contains(char[] argString, boolean argIsWord) {
			Node<T> node = getNode(argString);
			if (((null != node) && node.isWord() && argIsWord) || (!argIsWord
					&& (null != node))) {
				return true;
			}
			return false;
		}

		private Node<T> getNode(char[] argString) {
			Node<T> currentNode = this.root;
			for (int i = 0; (i < argString.length) && (null != currentNode); i++) {
				currentNode = currentNode.getChild(argString[i]);
				if (null == currentNode) {
					return null;
				}
			}
			return currentNode;
		}

		class Node<S> {
			private Character ch;
			private S value;
			/**
			 * Children are keyed by one-character strings, so a bit-string trie has at most two
			 * children per node.
			 */
			private Map<String, Node<S>> children = new HashMap<String, Node<S>>();
			private boolean isValidWord;

			public Node(char argChar, S argValue) {
				this.ch = Character.valueOf(argChar);
				this.value = argValue;
			}
			
			public boolean addChild(Node<S> argChild) {
				if (this.children.containsKey(Character.toString(argChild
						.getChar()))) {
					return false;
				}

				this.children.put(Character.toString(argChild.getChar()),
						argChild);
				return true;
			}

			public boolean containsChildValue(char c) {
				return this.children.containsKey(Character.toString(c));
			}

			public void setValue(S value) {
				this.value = value;
			}

			public S getValue() {
				return this.value;
			}

			public char getChar() {
				return this.ch.charValue();
			}

			public Node<S> getChild(char c) {
				return this.children.get(Character.toString(c));
			}

			public boolean isWord() {
				return this.isValidWord;
			}

			public void setIsWord(boolean argIsWord) {
				this.isValidWord = argIsWord;
			}

			public String toString() {
				return this.value.toString();
			}
		}
	}
}
