#!/usr/bin/env python3
"""Builds the app's bundled data (standard library only). Run from the repo root:

    python3 src/main/assets/make_db.py

Writes src/main/assets/hsk.sqlite and tuvung.sqlite (layout: /work/shared/DATA.md), the stand-in
server's stubs/www/apphsk/hsk_1.zip (a top-level hsk.sqlite) and tiny placeholder files for every
audio (audio/*.mp3, a few silent MP3 frames) and image (images/*.png|jpg, one solid colour each)
that the questions and news name. Prints what each test holds.
"""
import os
import re
import sqlite3
import struct
import unicodedata
import zipfile
import zlib

ASSETS = os.path.join("src", "main", "assets")
WWW = os.path.join("stubs", "www", "apphsk")
LEVEL_IDS = {1: 2, 2: 5, 3: 8, 4: 11, 5: 14, 6: 17}  # getLevelOfTest maps these p_id values
TYPE_NAMES = {2: "Đúng / sai", 5: "Chọn 1 trong 3", 8: "Chọn 1 trong 4",
              11: "Điền vào ô trống", 14: "Viết câu"}
IMG_EXT = (".jpg", ".jpeg", ".png")


def q(cau_hoi, dap_an, gt, a="", b="", c="", d=""):
    """One child question: text/HTML, key, explanation, options A-D."""
    return (cau_hoi, a, b, c, d, dap_an, gt)


def L(typ, cau_hoi, audio, *children):
    return ("L", typ, typ, cau_hoi, audio, list(children), "")


def R(typ, cau_hoi, *children):
    return ("R", typ, typ, cau_hoi, "", list(children), "")


def W(child_type, cau_hoi, *children):
    """Writing parents are type 14 (that is what selects them); at levels 3-5 their children are 14
    too: the writing screen's Previous keeps text areas only, and only type 14 earns writing points."""
    return ("W", 14, child_type, cau_hoi, "", list(children), "")


def ESSAY(passage, model):
    """Level 6 timed read-then-write: a type 14 parent with no children; gt_dap_an = model."""
    return ("W", 14, 14, passage, "", [], model)


ABC_IMG = ("h1_apple.jpg", "h1_book.jpg", "h1_taxi.jpg")
FILL_A = dict(a="是", b="叫", c="喝", d="有")

# (test id, level, name, ordering, parents in exam order: listening, reading, writing)
TESTS = [
    (20, 1, "Đề 1", "1", [
        L(2, "<p>第一部分：听录音，判断对错。</p>", "h1d1_l1.mp3",
          q('<img src="h1_cup.png">', "A", "Lời thoại: 杯子 (bēizi) – cái cốc."),
          q('<img src="h1_cat.png">', "B", "Lời thoại: 狗 (gǒu) – con chó. Tranh là con mèo (猫) nên sai.")),
        L(5, "<p>第二部分：听录音，选择对应的图片。</p>", "h1d1_l2.mp3",
          q("", "C", "Lời thoại: 我坐出租车去学校。 – Tôi đi taxi đến trường.\nh1_taxi.jpg", *ABC_IMG),
          q("", "A", "Lời thoại: 我喜欢吃苹果。 – Tôi thích ăn táo.", *ABC_IMG)),
        L(5, "", "h1d1_l3.mp3",
          q("他是哪国人？", "A", "Lời thoại: 他是中国人，他叫王明。 – Anh ấy là người Trung Quốc, tên là Vương Minh.",
            "中国人", "美国人", "日本人"),
          q("现在几点？", "B", "Lời thoại: 现在九点，我们去吃饭吧。 – Bây giờ là chín giờ, chúng ta đi ăn thôi.",
            "八点", "九点", "十点")),
        L(8, "<p><img src='h1_room.jpg' alt=''></p><p>看图片，听对话，回答问题。</p>", "h1d1_l4.mp3",
          q("小猫在哪儿？", "B", "Lời thoại: 女：小猫在哪儿？ 男：在椅子下面。 – Con mèo ở dưới ghế.",
            "桌子上", "椅子下面", "床上", "电脑旁边")),
        L(11, "<p>第三部分：听录音，写出你听到的词语。</p>", "h1d1_l5.mp3",
          q("朋友帮助了我，我对他说：______（写汉字）", "谢谢", "谢谢 (xièxie) – cảm ơn."),
          q("写出你听到的词语的拼音（不写声调）：", "Ni hao", "你好 (nǐ hǎo) – xin chào. Viết “ni hao” là đúng.")),
        R(2, "<p>第一部分：看图片，判断对错。</p>",
          q("<img src='h1_tea.png'/><br/>茶 (chá)", "A", "茶 – trà. Tranh là cốc trà nên đúng."),
          q("<img src='h1_plane.png'/><br/>出租车 (chūzūchē)", "B",
            "Tranh là máy bay (飞机), không phải xe taxi (出租车).")),
        R(5, "<p>第二部分：选择与句子对应的图片。</p>",
          q("我喜欢看书。", "B", "我喜欢看书。 – Tôi thích đọc sách.\nh1_book.jpg", *ABC_IMG)),
        R(5, '<p><img src="h1_clock.png"></p><p>看图片，回答问题。</p>',
          q("现在几点？", "A", "Đồng hồ chỉ ba giờ: 三点.", "三点", "七点", "十二点")),
        R(8, "",
          q("“他在医院工作。”他可能是：", "B", "在医院工作 – làm việc ở bệnh viện, nên là 医生 (bác sĩ).",
            "老师", "医生", "学生", "司机")),
        R(11, "<p>第四部分：选词填空（写字母）。</p>",
          q("我（ ）中国人。", "A", "我是中国人。 – Tôi là người Trung Quốc.", **FILL_A),
          q("你（ ）什么名字？", "B", "你叫什么名字？ – Bạn tên là gì?", **FILL_A),
          q("我想（ ）茶。", "C", "我想喝茶。 – Tôi muốn uống trà.", **FILL_A)),
    ]),
    (21, 1, "Đề 2", "2", [
        L(2, "<p>听录音，判断对错。</p>", "h1d2_l1.mp3",
          q('<img src="h1_dog.png">', "A", "Lời thoại: 狗 (gǒu) – con chó.")),
        R(5, "<p>选择正确的答案。</p>",
          q("你家有几口人？", "A", "口 là lượng từ đếm người trong gia đình: 三口人.", "三口", "三个", "三本")),
    ]),
    (22, 2, "Đề 1", "9", [
        L(2, "<p>听录音，判断对错。</p>", "h2d1_l1.mp3",
          q("★ 说话人每天跑步。", "A",
            "Lời thoại: 我每天早上六点起床，然后去跑步。 – Mỗi sáng tôi dậy lúc sáu giờ rồi đi chạy bộ.")),
        R(8, "<p>阅读短文，回答问题。</p><p>我叫李月，我是学生。我家离学校很近，我每天走路去学校。</p>",
          q("李月怎么去学校？", "B", "我每天走路去学校。 – Mỗi ngày tôi đi bộ đến trường.",
            "坐公共汽车", "走路", "开车", "坐出租车")),
    ]),
    (23, 2, "Đề 2", "10", [
        L(5, "", "h2d2_l1.mp3",
          q("女的想喝什么？", "C", "Lời thoại: 男：你想喝咖啡吗？ 女：不，我想喝茶。 – Không, tôi muốn uống trà.",
            "咖啡", "牛奶", "茶")),
        R(2, "<p>判断对错。</p>",
          q("我今天很忙，没有时间看电影。<br/>★ 他今天没时间看电影。", "A",
            "没有时间看电影 – không có thời gian xem phim.")),
    ]),
    (24, 3, "Đề 1", "1", [
        L(2, "<p>第一部分：听录音，判断对错。</p>", "h3d1_l1.mp3",
          q("★ 他明天要去北京。", "A",
            "Lời thoại: 我明天要坐飞机去北京看朋友。 – Ngày mai tôi đi máy bay đến Bắc Kinh thăm bạn."),
          q("★ 他的自行车是新的。", "B",
            "Lời thoại: 我的自行车已经骑了五年了，有点儿旧了。 – Xe đạp của tôi đã đi năm năm, hơi cũ rồi.")),
        L(5, "<p>第二部分：听对话，选择正确答案。</p>", "h3d1_l2.mp3",
          q("男的为什么来晚了？", "B", "Lời thoại: 女：你怎么才来？ 男：对不起，路上堵车了。 – Xin lỗi, đường bị tắc.",
            "起床晚了", "路上堵车", "没带钥匙")),
        R(8, "<p>阅读短文，回答问题。</p><p>小王很喜欢运动，每个周末都去体育馆打篮球。"
             "上个星期他的腿受伤了，医生说他一个月不能运动。</p>",
          q("小王为什么一个月不能运动？", "B", "上个星期他的腿受伤了。 – Tuần trước chân anh ấy bị thương.",
            "工作太忙", "腿受伤了", "天气不好", "没有时间")),
        R(11, "<p>选词填空（写字母）。</p>",
          q("这个问题很（ ），我不会做。", "B", "这个问题很难，我不会做。 – Câu này rất khó, tôi không làm được.",
            "简单", "难", "干净"),
          q("房间打扫得很（ ）。", "C", "房间打扫得很干净。 – Căn phòng được dọn rất sạch.",
            "简单", "难", "干净")),
        W(14, "<p>第一部分：完成句子。</p>",
          q("书　我　一本　买了", "我买了一本书。|我买了一本书", "我买了一本书。 – Tôi đã mua một quyển sách."),
          q("很　今天　热　天气", "今天天气很热。|今天天气很热", "今天天气很热。 – Hôm nay trời rất nóng."),
          q("喜欢　他　踢足球　非常", "他非常喜欢踢足球。|他非常喜欢踢足球",
            "他非常喜欢踢足球。 – Anh ấy rất thích đá bóng."),
          q("在　妈妈　做饭　厨房里", "妈妈在厨房里做饭。|妈妈在厨房里做饭",
            "妈妈在厨房里做饭。 – Mẹ đang nấu cơm trong bếp."),
          q("比　哥哥　我　高", "哥哥比我高。|哥哥比我高|我比哥哥高。|我比哥哥高",
            "哥哥比我高。 – Anh trai cao hơn tôi. (我比哥哥高。 cũng đúng ngữ pháp.)"),
          q("把　门　请　关上", "请把门关上。|请把门关上", "请把门关上。 – Xin hãy đóng cửa lại.")),
        W(14, "<p>第二部分：看拼音，写汉字。</p>",
          q("今天很（ rè ），我们去游泳吧。", "热", "热 (rè) – nóng."),
          q("我的小（ māo ）很喜欢睡觉。", "猫", "猫 (māo) – con mèo.")),
    ]),
    (25, 3, "Đề 2", "2", [
        L(5, "<p>听对话，选择对应的图片。</p>", "h3d2_l1.mp3",
          q("", "A", "Lời thoại: 男：你每天怎么去公司？ 女：我骑自行车去。 – Tôi đi xe đạp.",
            "h3_bike.jpg", "h3_bus.jpg", "h1_taxi.jpg")),
        R(2, "<p>判断对错。</p>",
          q("我已经学了两年汉语了，但是说得还不太好。<br/>★ 他的汉语说得很好。", "B",
            "说得还不太好 – nói vẫn chưa tốt lắm.")),
        W(14, "<p>完成句子。</p>",
          q("咖啡　喝　想　我", "我想喝咖啡。|我想喝咖啡", "我想喝咖啡。 – Tôi muốn uống cà phê.")),
    ]),
    (26, 4, "Đề 1", "1", [
        L(2, "<p>第一部分：听录音，判断对错。</p>", "h4d1_l1.mp3",
          q("★ 他打算明年出国留学。", "A",
            "Lời thoại: 我已经准备好了，明年九月就去英国读硕士。 – Tháng chín năm sau tôi sang Anh học thạc sĩ.")),
        L(8, "", "h4d1_l2.mp3",
          q("女的是什么意思？", "D",
            "Lời thoại: 男：周末我们一起去爬山，怎么样？ 女：好主意，我正想出去走走。 – Ý hay, tôi cũng đang muốn ra ngoài.",
            "不想去", "已经去过了", "明天再去", "同意去")),
        R(8, "<p>阅读短文，回答问题。</p><p>很多人认为，只有工作时间长，才能把事情做好。"
             "其实，如果方法不对，花再多时间也没有用。</p>",
          q("这段话主要想告诉我们：", "B",
            "如果方法不对，花再多时间也没有用。 – Sai phương pháp thì tốn bao nhiêu thời gian cũng vô ích.",
            "要多花时间", "方法很重要", "工作太累了", "要早点儿休息")),
        W(14, "<p>第二部分：看图，用词造句。</p>",
          q("<img src='h4_pingpong.jpg'/><br/>乒乓球",
            "他们在打乒乓球。|他们正在打乒乓球。|他们在打乒乓球|他们正在打乒乓球",
            "Câu mẫu: 他们在打乒乓球。 – Họ đang chơi bóng bàn.")),
    ]),
    (27, 4, "Đề 2", "2", [
        L(8, "<p>听对话，选择正确答案。</p>", "h4d2_l1.mp3",
          q("他们最可能在哪儿？", "A",
            "Lời thoại: 女：您好，请出示您的护照和登机牌。 男：好的，给您。 – Xin xuất trình hộ chiếu và thẻ lên máy bay.",
            "机场", "银行", "医院", "图书馆")),
        R(11, "<p>选词填空（写字母）。</p>",
          q("这次考试他考得很好，（ ）他很高兴。", "A", "所以 – cho nên, vì vậy.", "所以", "但是", "而且", "虽然")),
        W(14, "<p>完成句子。</p>",
          q("被　弟弟　打破了　杯子", "杯子被弟弟打破了。|杯子被弟弟打破了",
            "杯子被弟弟打破了。 – Cái cốc bị em trai làm vỡ.")),
    ]),
    (28, 5, "Đề 1", "1", [
        L(8, "<p>听对话，选择正确答案。</p>", "h5d1_l1.mp3",
          q("关于那本小说，可以知道什么？", "C",
            "Lời thoại: 女：你推荐的那本小说我看完了，内容真有意思。 男：我就说你会喜欢的。 – Nội dung thật thú vị.",
            "很难买到", "已经卖完了", "内容很有意思", "价格很贵")),
        R(8, "<p>阅读短文，回答问题。</p><p>熬夜对身体的伤害很大。长时间熬夜的人容易感到疲劳，注意力也会下降。"
             "所以，专家建议大家每天保证七到八个小时的睡眠。</p>",
          q("专家建议每天睡多长时间？", "C", "每天保证七到八个小时的睡眠。 – Mỗi ngày nên ngủ đủ bảy đến tám tiếng.",
            "五到六个小时", "六到七个小时", "七到八个小时", "九个小时以上")),
        W(14, "<p>完成句子。</p>",
          q("这个　非常　受欢迎　节目", "这个节目非常受欢迎。|这个节目非常受欢迎",
            "这个节目非常受欢迎。 – Chương trình này rất được yêu thích."),
          q("把　他　整理好了　资料", "他把资料整理好了。|他把资料整理好了",
            "他把资料整理好了。 – Anh ấy đã sắp xếp xong tài liệu.")),
    ]),
    (29, 5, "Đề 2", "2", [
        L(8, "", "h5d2_l1.mp3",
          q("男的建议女的怎么做？", "B",
            "Lời thoại: 女：最近总是觉得很累。 男：你工作太辛苦了，先休息几天吧。 – Hãy nghỉ vài ngày đã.",
            "换一个工作", "先休息几天", "去医院检查", "多运动")),
        R(8, "<p>选出与短文内容一致的一项。</p><p>竹子是熊猫最主要的食物。一只成年熊猫每天要花十几个小时吃东西。</p>",
          q("根据这段话，可以知道：", "B", "竹子是熊猫最主要的食物。 – Tre là thức ăn chính của gấu trúc.",
            "熊猫很少吃东西", "熊猫主要吃竹子", "熊猫每天睡十几个小时", "竹子不好吃")),
        W(14, "<p>完成句子。</p>",
          q("意见　我　同意　你的", "我同意你的意见。|我同意你的意见", "我同意你的意见。 – Tôi đồng ý với ý kiến của bạn.")),
    ]),
    (30, 6, "Đề 1", "1", [
        L(8, "<p>请选出与所听内容一致的一项。</p>", "h6d1_l1.mp3",
          q("", "C",
            "Lời thoại: 随着地铁线路越来越多，很多人上班时选择坐地铁，既方便又不用担心堵车。"
            " – Ngày càng nhiều người đi tàu điện ngầm đi làm.",
            "堵车问题已经解决了", "地铁票价提高了", "很多人选择坐地铁上班", "城市里没有公共汽车")),
        R(8, "<p>请选出有语病的一项。</p>",
          q("", "C", "Câu C thiếu chủ ngữ: bỏ “通过” hoặc bỏ “使” thì câu đúng.",
            "他每天坚持锻炼身体。", "这本书的内容非常丰富。", "通过这次活动，使我们学到了很多东西。",
            "她的汉语说得越来越流利了。")),
        ESSAY("<p>请阅读下面的文章，时间为10分钟，阅读时不能抄写、记录。10分钟后，再将文章缩写为一篇短文，"
              "时间为35分钟。</p><p>小明从小就喜欢画画。上小学的时候，他常常一个人坐在窗前，画天上的云和树上的小鸟。"
              "父母觉得画画没有用，希望他好好学习数学。可是小明没有放弃，每天做完作业以后都要画一会儿。"
              "高中毕业那年，他参加了全国青少年绘画比赛，得了第一名。父母这才明白，兴趣是最好的老师。"
              "后来，小明考上了美术学院，成为了一名画家。</p>",
              "兴趣是最好的老师\n小明从小喜欢画画。父母觉得画画没有用，希望他学好数学，但他没有放弃，"
              "每天做完作业都坚持画画。高中毕业时，他在全国比赛中得了第一名，父母明白了兴趣是最好的老师。"
              "后来他考上美术学院，成了一名画家。"),
    ]),
    (31, 6, "Đề 2", "2", [
        L(8, "", "h6d2_l1.mp3",
          q("这段话主要谈的是：", "B",
            "Lời thoại: 读书不仅能让人获得知识，还能让人学会思考。 – Đọc sách giúp có kiến thức và biết suy nghĩ.",
            "如何选择专业", "读书的好处", "怎样保护眼睛", "网上购物的问题")),
        R(8, "<p>阅读短文，回答问题。</p><p>有人做过一个实验：让两组学生背同样的单词，第一组每天背一次，"
             "第二组在一天之内背很多次。一个月后，第一组记住的单词明显更多。</p>",
          q("这个实验说明：", "B", "Ôn rải đều mỗi ngày hiệu quả hơn ôn dồn trong một ngày.",
            "背单词没有用", "分散复习效果更好", "第二组学生更聪明", "一天背很多次更好")),
        ESSAY("<p>请阅读下面的文章，10分钟后将文章缩写为一篇短文。</p><p>一位老人在公园里种了一棵小树。"
              "有个年轻人问他：“这棵树要几十年才能长大，您能等到那一天吗？”老人笑着说：“我不是为自己种的。"
              "我小时候乘凉的大树，也是别人种的。”年轻人听了，很受感动。</p>",
              "为别人种树\n一位老人在公园里种树。年轻人问他能不能等到树长大。老人说，树不是为自己种的，"
              "他小时候乘凉的大树也是别人种的。年轻人很受感动。"),
    ]),
]

NEWS = [
    (1, 1, "Giới thiệu kỳ thi HSK",
     "<p><img src='news_hsk.jpg' alt=''></p><p><b>HSK</b> (汉语水平考试, Hànyǔ Shuǐpíng Kǎoshì) là kỳ thi "
     "năng lực tiếng Trung quốc tế dành cho người không dùng tiếng Trung làm tiếng mẹ đẻ.</p>"
     "<p>Kỳ thi có 6 cấp, từ HSK 1 (cơ bản nhất) đến HSK 6 (cao nhất). Ứng dụng này giúp bạn luyện đề "
     "theo từng cấp độ và học từ vựng.</p>", "news_hsk.jpg"),
    (2, 1, "Cấu trúc đề thi HSK các cấp",
     "<p>Bảng tóm tắt số từ vựng yêu cầu và các phần thi của từng cấp:</p>"
     "<table style='width:100%' border='1'><tr><td><b>Cấp</b></td><td><b>Từ vựng</b></td>"
     "<td><b>Phần thi</b></td></tr>"
     "<tr><td>HSK 1</td><td>150</td><td>Nghe, Đọc</td></tr>"
     "<tr><td>HSK 2</td><td>300</td><td>Nghe, Đọc</td></tr>"
     "<tr><td>HSK 3</td><td>600</td><td>Nghe, Đọc, Viết</td></tr>"
     "<tr><td>HSK 4</td><td>1200</td><td>Nghe, Đọc, Viết</td></tr>"
     "<tr><td>HSK 5</td><td>2500</td><td>Nghe, Đọc, Viết</td></tr>"
     "<tr><td>HSK 6</td><td>5000+</td><td>Nghe, Đọc, Viết</td></tr></table>"
     "<p>HSK 1 và 2 tính trên 200 điểm (đạt từ 120); HSK 3 đến 6 tính trên 300 điểm (đạt từ 180).</p>", ""),
    (3, 1, "Mẹo làm bài phần Nghe",
     "<p>Đọc trước các lựa chọn khi chưa phát băng, gạch chân từ khóa và chú ý các từ chỉ thời gian, "
     "địa điểm như 今天, 明天, 学校, 医院.</p>", ""),
]

WORDS = {
    1: [("爱", "ài", "yêu", "Động từ"), ("八", "bā", "số tám", "Số từ"), ("爸爸", "bàba", "bố", "Danh từ"),
        ("杯子", "bēizi", "cái cốc", "Danh từ"), ("北京", "Běijīng", "Bắc Kinh", "Danh từ"),
        ("本", "běn", "quyển (sách)", "Lượng từ"), ("不", "bù", "không", "Phó từ"),
        ("菜", "cài", "món ăn; rau", "Danh từ"), ("茶", "chá", "trà", "Danh từ"), ("吃", "chī", "ăn", "Động từ"),
        ("出租车", "chūzūchē", "xe taxi", "Danh từ"), ("打电话", "dǎ diànhuà", "gọi điện thoại", "Cụm động từ"),
        ("大", "dà", "to, lớn", "Tính từ"), ("的", "de", "của (trợ từ kết cấu)", "Trợ từ"),
        ("点", "diǎn", "giờ", "Lượng từ"), ("电脑", "diànnǎo", "máy tính", "Danh từ"),
        ("电视", "diànshì", "ti vi", "Danh từ"), ("电影", "diànyǐng", "phim", "Danh từ"),
        ("东西", "dōngxi", "đồ vật", "Danh từ"), ("都", "dōu", "đều", "Phó từ"), ("读", "dú", "đọc", "Động từ"),
        ("对不起", "duìbuqǐ", "xin lỗi", "Động từ"), ("多", "duō", "nhiều", "Tính từ"),
        ("多少", "duōshao", "bao nhiêu", "Đại từ"), ("儿子", "érzi", "con trai", "Danh từ"),
        ("二", "èr", "số hai", "Số từ"), ("饭馆", "fànguǎn", "quán ăn", "Danh từ"),
        ("飞机", "fēijī", "máy bay", "Danh từ"), ("分钟", "fēnzhōng", "phút", "Danh từ"),
        ("高兴", "gāoxìng", "vui vẻ", "Tính từ"), ("个", "gè", "cái, chiếc", "Lượng từ"),
        ("工作", "gōngzuò", "làm việc; công việc", "Động từ"), ("狗", "gǒu", "con chó", "Danh từ"),
        ("汉语", "Hànyǔ", "tiếng Hán", "Danh từ"), ("好", "hǎo", "tốt, khỏe", "Tính từ"),
        ("喝", "hē", "uống", "Động từ"), ("和", "hé", "và", "Liên từ"), ("很", "hěn", "rất", "Phó từ")],
    2: [("帮助", "bāngzhù", "giúp đỡ", "Động từ"), ("便宜", "piányi", "rẻ", "Tính từ"),
        ("唱歌", "chàng gē", "hát", "Động từ"), ("穿", "chuān", "mặc", "Động từ"),
        ("次", "cì", "lần", "Lượng từ"), ("从", "cóng", "từ", "Giới từ"), ("错", "cuò", "sai", "Tính từ"),
        ("跑步", "pǎobù", "chạy bộ", "Động từ")],
    3: [("阿姨", "āyí", "cô, dì", "Danh từ"), ("安静", "ānjìng", "yên tĩnh", "Tính từ"),
        ("班", "bān", "lớp", "Danh từ"), ("搬", "bān", "chuyển, dọn", "Động từ"),
        ("办法", "bànfǎ", "cách, biện pháp", "Danh từ"), ("帮忙", "bāngmáng", "giúp", "Động từ"),
        ("饱", "bǎo", "no", "Tính từ")],
    4: [("爱情", "àiqíng", "tình yêu", "Danh từ"), ("安排", "ānpái", "sắp xếp", "Động từ"),
        ("安全", "ānquán", "an toàn", "Tính từ"), ("按时", "ànshí", "đúng giờ", "Phó từ"),
        ("包括", "bāokuò", "bao gồm", "Động từ"), ("保护", "bǎohù", "bảo vệ", "Động từ")],
    5: [("爱护", "àihù", "yêu quý, giữ gìn", "Động từ"), ("安慰", "ānwèi", "an ủi", "Động từ"),
        ("暗", "àn", "tối", "Tính từ"), ("熬夜", "áoyè", "thức khuya", "Động từ"),
        ("把握", "bǎwò", "nắm chắc", "Động từ"), ("办理", "bànlǐ", "làm (thủ tục)", "Động từ")],
    6: [("挨", "ái", "chịu, bị", "Động từ"), ("癌症", "áizhèng", "bệnh ung thư", "Danh từ"),
        ("爱不释手", "àibúshìshǒu", "thích đến mức không rời tay", "Thành ngữ"),
        ("爱戴", "àidài", "yêu mến kính trọng", "Động từ"), ("安宁", "ānníng", "yên ổn", "Tính từ"),
        ("安详", "ānxiáng", "điềm tĩnh", "Tính từ")],
}


def nfc(s):
    return unicodedata.normalize("NFC", s)


def fresh_db(path):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("PRAGMA page_size = 1024")
    db.execute("PRAGMA user_version = 1")  # DataBaseHelper opens with version 1
    db.execute("CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US')")
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")
    return db


def finish_db(db):
    db.commit()
    db.execute("VACUUM")
    db.close()


def build_hsk(path):
    db = fresh_db(path)
    db.executescript("""
        CREATE TABLE danhmuc (id INTEGER PRIMARY KEY, name TEXT, ordering TEXT, p_id INTEGER,
                              status INTEGER);
        CREATE TABLE dangcauhoi (id INTEGER PRIMARY KEY, name TEXT);
        CREATE TABLE cauhoi (id INTEGER PRIMARY KEY, stt INTEGER, dang_cau_hoi INTEGER,
            danh_muc INTEGER, cau_hoi TEXT NOT NULL DEFAULT '', a TEXT NOT NULL DEFAULT '',
            b TEXT NOT NULL DEFAULT '', c TEXT NOT NULL DEFAULT '', d TEXT NOT NULL DEFAULT '',
            dap_an TEXT NOT NULL DEFAULT '', gt_dap_an TEXT NOT NULL DEFAULT '',
            audio TEXT NOT NULL DEFAULT '', status INTEGER, cau_hoi_cha TEXT NOT NULL DEFAULT '');
        CREATE TABLE news (id INTEGER PRIMARY KEY, catid INTEGER, title TEXT, content TEXT, image TEXT);
    """)
    for level, lid in LEVEL_IDS.items():
        db.execute("INSERT INTO danhmuc VALUES (?,?,?,?,1)", (lid, nfc("Cấp độ %d" % level), str(level), 0))
    for t, name in TYPE_NAMES.items():
        db.execute("INSERT INTO dangcauhoi VALUES (?,?)", (t, name))
    next_id = 100
    for tid, level, name, ordering, parents in TESTS:
        db.execute("INSERT INTO danhmuc VALUES (?,?,?,?,1)", (tid, nfc(name), ordering, LEVEL_IDS[level]))
        stt = 0
        for part, typ, ctype, cau_hoi, audio, children, gt in parents:
            pid = next_id
            next_id += 1
            db.execute("INSERT INTO cauhoi VALUES (?,0,?,?,?,'','','','','',?,?,1,'')",
                       (pid, typ, tid, cau_hoi, gt, audio))
            for ch, a, b, c, d, dap_an, cgt in children:
                stt += 1
                db.execute("INSERT INTO cauhoi VALUES (?,?,?,?,?,?,?,?,?,?,?,'',1,?)",
                           (next_id, stt, ctype, tid, ch, a, b, c, d, dap_an, cgt, str(pid)))
                next_id += 1
    for row in NEWS:
        db.execute("INSERT INTO news VALUES (?,?,?,?,?)", row)
    finish_db(db)


def build_tuvung(path):
    db = fresh_db(path)
    for level, words in WORDS.items():
        db.execute("CREATE TABLE level_%d (stt INTEGER, tu_moi TEXT, phien_am TEXT, "
                   "nghia_tieng_viet TEXT, loai_tu TEXT)" % level)
        db.executemany("INSERT INTO level_%d VALUES (?,?,?,?,?)" % level,
                       [(i + 1,) + w for i, w in enumerate(words)])
    finish_db(db)


def media_names():
    audio, images = [], []
    def add_img(n):
        if n and n not in images:
            images.append(n)
    for _, _, _, _, parents in TESTS:
        for _, _, _, cau_hoi, aud, children, gt in parents:
            if aud:
                audio.append(aud)
            texts = [cau_hoi] + [ch[0] for ch in children]
            for t in texts:
                for n in re.findall(r"""src=["']([^"']+)["']""", t):
                    add_img(n)
            for ch in children:
                for opt in ch[1:5]:
                    if opt.lower().endswith(IMG_EXT):
                        add_img(opt)
                for line in ch[6].split("\n"):
                    if line.lower().endswith(IMG_EXT):
                        add_img(line)
    for row in NEWS:
        for n in re.findall(r"src='([^']+)'", row[3]):
            add_img(n)
    return audio, images


def colour(name):
    h = zlib.crc32(name.encode())
    return (64 + (h & 0x7F), 64 + ((h >> 8) & 0x7F), 64 + ((h >> 16) & 0x7F))


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\x00" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def jpeg(w, h, rgb):
    """Baseline JPEG of one colour: YCbCr 1x1 sampling, quantisers of 1, DC-only blocks."""
    r, g, b = rgb
    ycc = (0.299 * r + 0.587 * g + 0.114 * b,
           128 - 0.168736 * r - 0.331264 * g + 0.5 * b,
           128 + 0.5 * r - 0.418688 * g - 0.081312 * b)
    dcs = [int(round(8 * (v - 128))) for v in ycc]
    bits = [0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0]  # standard luminance DC table
    codes, code, sym = {}, 0, 0
    for length, count in enumerate(bits, 1):
        for _ in range(count):
            codes[sym] = (code, length)
            code += 1
            sym += 1
        code <<= 1
    out, acc, nacc = bytearray(), 0, 0
    def put(value, n):
        nonlocal acc, nacc
        acc, nacc = (acc << n) | value, nacc + n
        while nacc >= 8:
            byte = (acc >> (nacc - 8)) & 0xFF
            out.append(byte)
            if byte == 0xFF:
                out.append(0)
            nacc -= 8
        acc &= (1 << nacc) - 1
    pred = [0, 0, 0]
    for _ in range(((w + 7) // 8) * ((h + 7) // 8)):
        for comp in range(3):
            diff, pred[comp] = dcs[comp] - pred[comp], dcs[comp]
            cat = abs(diff).bit_length()
            put(*codes[cat])
            if cat:
                put(diff if diff > 0 else diff + (1 << cat) - 1, cat)
            put(0, 1)  # end of block (AC table: one code, "0")
    if nacc:
        put((1 << (8 - nacc)) - 1, 8 - nacc)
    def seg(marker, data):
        return struct.pack(">BBH", 0xFF, marker, len(data) + 2) + data
    return (b"\xff\xd8" + seg(0xE0, b"JFIF\x00\x01\x01\x00\x00\x01\x00\x01\x00\x00")
            + seg(0xDB, b"\x00" + b"\x01" * 64)
            + seg(0xC0, struct.pack(">BHHB", 8, h, w, 3) + b"\x01\x11\x00\x02\x11\x00\x03\x11\x00")
            + seg(0xC4, b"\x00" + bytes(bits) + bytes(range(12)) + b"\x10\x01" + b"\x00" * 15 + b"\x00")
            + seg(0xDA, b"\x03\x01\x00\x02\x00\x03\x00\x00\x3f\x00") + bytes(out) + b"\xff\xd9")


def mp3(frames=10):
    """Silent MPEG-1 Layer III frames: 32 kbit/s, 32 kHz, mono, 144 bytes each."""
    return (b"\xff\xfb\x18\xc4" + b"\x00" * 140) * frames


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def main():
    hsk = os.path.join(ASSETS, "hsk.sqlite")
    build_hsk(hsk)
    build_tuvung(os.path.join(ASSETS, "tuvung.sqlite"))
    info = zipfile.ZipInfo("hsk.sqlite", date_time=(2020, 1, 1, 0, 0, 0))
    info.compress_type = zipfile.ZIP_DEFLATED
    info.external_attr = 0o644 << 16
    with open(hsk, "rb") as f:
        data = f.read()
    os.makedirs(WWW, exist_ok=True)
    with zipfile.ZipFile(os.path.join(WWW, "hsk_1.zip"), "w") as z:
        z.writestr(info, data)
    audio, images = media_names()
    for n in audio:
        write(os.path.join(WWW, "audio", n), mp3())
    for n in images:
        maker = png if n.lower().endswith(".png") else jpeg
        write(os.path.join(WWW, "images", n), maker(64, 48, colour(n)))

    print("test  level  name   parents (part:type x children)")
    for tid, level, name, _, parents in TESTS:
        desc = " ".join("%s:%d%s" % (p[0], p[1], "(%dx%d)" % (len(p[5]), p[2]) if p[5] else "(essay)")
                        for p in parents)
        print("%-5d %-6d %-6s %s" % (tid, level, name, desc))
    print("audio (%d): %s" % (len(audio), " ".join(audio)))
    print("images (%d): %s" % (len(images), " ".join(images)))


if __name__ == "__main__":
    main()
